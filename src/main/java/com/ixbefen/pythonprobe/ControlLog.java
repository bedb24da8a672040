/*
 * Appends timestamped lines to control-log.txt in the app's files directory and can POST the whole
 * file to the URL in the upload_url string resource. note and read are both static synchronized on
 * this class, so a read for an upload never sees half an append. flush calls note first, then
 * reads and uploads on a new thread, so the uploaded text includes the line just added. upload
 * reports its outcome as a string instead of throwing.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** control-log.txt：每個動作一行（連時間），並經 HTTP POST 上載報告。 */
final class ControlLog {
    private static final String FILE = "control-log.txt";

    private ControlLog() {}

    /** 加一行（連時間）落 app files 目錄嘅 control-log.txt。 */
    static synchronized void note(Context ctx, String line) {
        // Opening with append set to true keeps earlier lines, and the file is created on the
        // first write.
        try (OutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), FILE), true)) {
            o.write((Drive.now() + "  " + line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // 寫唔到 log 唔阻住控制本身
        }
    }

    /** 記一行，然後喺背景上載成個 control-log（control-yyyyMMdd-HHmmss.txt）。 */
    static void flush(Context ctx, String line) {
        note(ctx, line);
        // The name has one-second resolution, so two flushes within the same second post under the
        // same name.
        String name = "control-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(new java.util.Date()) + ".txt";
        // The read happens on the worker thread, so any line noted before it runs is sent too; the
        // thread also keeps network work off the caller's thread.
        new Thread(() -> upload(ctx, name, read(ctx)), "control-upload").start();
    }

    private static synchronized String read(Context ctx) {
        try {
            return new String(Files.readAllBytes(new File(ctx.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure gives an empty string, so a missing log uploads an empty body.
            return "";
        }
    }

    /** POST text（UTF-8）去上載網址 ?name=…；回「HTTP 200」之類，失敗回例外名。 */
    static String upload(Context ctx, String name, String text) {
        try {
            // Only the name is URL-encoded; the base URL is used exactly as written in the
            // resource.
            URL url = new URL(ctx.getString(R.string.upload_url) + "?name=" + URLEncoder.encode(name, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
            // getResponseCode sends the request and waits for the reply; an error status such as
            // 500 comes back as "HTTP 500" rather than as an exception.
            int code = c.getResponseCode();
            c.disconnect();
            return "HTTP " + code;
        } catch (Exception e) {
            // For example, with nothing listening on the port the result is "ConnectException",
            // which a test looks for in the control log.
            return e.getClass().getSimpleName();
        }
    }
}
