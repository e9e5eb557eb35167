package com.velvovan;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Utilities.
 */
public class Utils {


    /**
     * Returns the string representation of the specified object.
     *
     * @return {@code obj == null} ? "" : obj.toString()
     */
    public static String toStringOrEmpty(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    /**
     * Creates a map of arr[0] -> arr[1], arr[2] -> arr[3] etc.
     */
    @SafeVarargs
    public static <T> Map<T, T> toMap(T... arr) {
        // An odd length would leave a key without a value, so it is rejected.
        check((arr.length & 0x1) == 0, "arr.length must be even");
        final Map<T, T> map = new ArrayMap<T, T>();
        for (int i = 0; i < arr.length; i += 2) {
            // A repeated key keeps the last value.
            map.put(arr[i], arr[i + 1]);
        }
        return map;
    }

    /**
     * Posts a runnable to the main thread.
     */
    public static void postToMainThread(final Runnable runnable) {
        check(runnable != null, "runnable == null");
        // post returns false when the main looper is exiting; the task would be silently lost, so
        // this throws instead.
        if (!new Handler(Looper.getMainLooper()).post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    /**
     * Throws an IllegalArgumentException if the condition is false.
     *
     * @param condition  the condition that must be true.
     * @param error      the error message if condition is false.
     */
    public static void check(boolean condition, String error) {
        if (!condition) {
            // A null message still throws, just without a message.
            throw error != null ? new IllegalArgumentException(error) : new IllegalArgumentException();
        }
    }
}
