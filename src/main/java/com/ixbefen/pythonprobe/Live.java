/*
 * Reflection helpers: one finds a public method by name and argument count, the other reads a
 * function ID's value through AmbiencePanel.readById.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;

import java.lang.reflect.Method;

/** 反射小工具：揀方法、讀 function 值。 */
final class Live {
    private Live() {}

    /** target 嘅 public 方法（名同參數數目都要啱）；冇就回 null。 */
    static Method find(Object target, String name, int argc) {
        if (target == null) return null;
        // getMethods includes inherited public methods; the first match wins, so overloads with
        // the same argument count are not told apart by parameter type.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /** 該 ID 嘅現值；讀唔到 → null。 */
    static Integer function(Context ctx, int id) {
        int v = AmbiencePanel.readById(ctx, id);
        // A readById result of -999 becomes null; any other value, 0 included, is returned as it
        // is.
        return v == -999 ? null : v;
    }
}
