package com.nordanix.plugins.astats.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Common {

    private Common() {
    }

    public static void require(boolean requirement) {
        if (!requirement) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @param message     may be null.  If non-null, this will be {@link Throwable#getMessage() the exception detail message}
     */
    public static void require(boolean requirement, String message) {
        if (!requirement) {
            throw (message != null) ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns; the return type lets callers write "throw propagate(t)" so
     * the compiler sees the path end. Errors and unchecked exceptions pass through unchanged,
     * checked ones are wrapped.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new RuntimeException(throwable);
    }

    /**
     * Rethrows only Errors; any other throwable returns normally so the caller can go on handling
     * it.
     */
    public static void throwIfFatal(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }

    /**
     * Posts to the main looper; runnables run in the order they were posted.
     */
    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * @return {@code s == null ? "" : s}
     */
    public static String str(String s) {
        return s != null ? s : "";
    }

    /**
     * The parts joined, a null part as "".
     */
    public static String str(Object... parts) {
        final StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part != null ? part : "");
        }
        return sb.toString();
    }

    /**
     * The fallback when the key maps to null or is missing.
     */
    public static <K, V> V get(Map<K, V> map, K key, V fallback) {
        return or(map.get(key), fallback);
    }

    /**
     * Calls the callable; a checked exception comes out through propagate.
     */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    /**
     * Consecutive chunks of the given size, the last one shorter; empty in, empty out.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        require(size > 0, "size <= 0");
        final List<List<T>> ret = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            ret.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return ret;
    }

    public static String emptyToNull(String s) {
        // Maps only the empty string to null; null and non-empty strings come back unchanged.
        return (s != null) && (s.length() <= 0) ? null : s;
    }
}
