/*
 * Holds one vehicle API object, created by reflection on the first call and returned unchanged on
 * every later call.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;

/** 車機 API（com.ecarx.xui.adaptapi.car.Car）經反射建立一次，之後共用。 */
final class ControlProbe {
    private static Object car;

    private ControlProbe() {}

    /** Car.create(ctx)；冇呢個 class 時照拋，由呼叫者處理。 */
    static synchronized Object carOrCreate(Context ctx) throws Exception {
        // The check runs under the class lock, so concurrent first calls create it once; a failed
        // creation leaves car null, and the next call tries again.
        if (car == null) {
            car = Class.forName("com.ecarx.xui.adaptapi.car.Car").getMethod("create", Context.class).invoke(null, ctx);
        }
        return car;
    }
}
