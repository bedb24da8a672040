/*
 * Formats the current time in the device's default time zone, with Locale.US so the digits stay
 * ASCII.
 */
package com.ixbefen.pythonprobe;

/** 時間字串（本地時間）。 */
final class Drive {
    private Drive() {}

    /** 而家嘅本地時間，yyyy-MM-dd HH:mm:ss。 */
    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }
}
