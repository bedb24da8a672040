/*
 * Stand-in for the head unit's vehicle API, which exists only on the car. It holds just what the
 * app calls: Car.create(Context) gives one shared car, whose getICarFunction() keeps each function
 * ID's value in memory (0 until written). On the test class path only; the app reaches it by
 * reflection, as it reaches the real one.
 */
package com.ecarx.xui.adaptapi.car;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Car {
    private static final Car CAR = new Car();
    private final Function function = new Function();

    private Car() {}

    public static Car create(Context ctx) { return CAR; }

    public Function getICarFunction() { return function; }

    public static final class Function {
        private final Map<Integer, Integer> values = new ConcurrentHashMap<>();

        public int getFunctionValue(int id) { return values.getOrDefault(id, 0); }

        public boolean setFunctionValue(int id, int value) {
            values.put(id, value);
            return true;
        }
    }
}
