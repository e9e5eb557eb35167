/*
 * Enforces a minimum interval between shows for each source, measured on the elapsed-realtime
 * clock.
 */
package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A source may show again once the interval has passed since its last show.
 */
public class SimpleAdTimer implements AdTimer {

    private final long mIntervalMs;
    private final Map<String, Long> mLastShown = new ConcurrentHashMap<String, Long>();

    public SimpleAdTimer(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    @Override
    public boolean canShow(String source) {
        // String.valueOf turns a null source into the key "null"; with a 30000 ms interval and a
        // last show at 100000, the source may show again from 130000.
        final Long last = mLastShown.get(String.valueOf(source));
        return last == null || SystemClock.elapsedRealtime() - last >= mIntervalMs;
    }

    @Override
    public void onShown(String source) {
        mLastShown.put(String.valueOf(source), SystemClock.elapsedRealtime());
    }
}
