/*
 * Keeps usage statistics for the app in SharedPreferences: first-install time, run counts overall
 * and per version code, total session seconds, a tutorial-complete flag and lifetime revenue in
 * cents. A startSession call with appStart true records the install time once and bumps both run
 * counters, then stamps the session start. The matching stopSession adds the elapsed seconds to
 * the stored total. Each update reads the stored value, adds to it and writes it back with apply.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPreferencesAnalytics implements AnalyticsImpl {
    /**
     * These strings are the stored keys, so renaming one leaves values already saved under the old
     * name unread.
     */
    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
    private static final String PROP_TUTORIAL_COMPLETE = "tutorial-complete";
    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * The version code is appended to this prefix, so version code 42 counts under "run-count-42".
     */
    private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    /**
     * Seconds since the epoch at the last startSession, or zero if no session has started in this
     * instance.
     */
    private long mStartTime;
    private final SharedPreferences mPreferences;
    private final int mVersionCode;

    public SharedPreferencesAnalytics(Context context, SharedPreferences prefs) {
        mPreferences = prefs;
        // If the package lookup fails, the exception is rethrown out of the constructor and no
        // instance is made.
        mVersionCode = getVersionCode(context);
    }

    @Override
    public void startSession(boolean appStart) {
        if (appStart) {
            trackInstall();
            incrementRunCounts(mVersionCode);
        }
        mStartTime = timestamp();
    }

    @Override
    public void stopSession() {
        // Clamped at zero so a clock moved backwards never lowers the stored total; a stop with no
        // start this run adds nothing.
        long sessionDuration = mStartTime == 0L ? 0L : Math.max(0L, timestamp() - mStartTime);
        incrementSessionDuration(sessionDuration);
    }

    @Override
    public void logEvent(String name, String category, String action, String label,
                         Integer value, Integer level,
                         Map<String, ? extends Object> data) {
        // Only this category and action pair sets the flag, and nothing in this class clears it.
        if (TextUtils.equals(category, "PROG")
                && TextUtils.equals(action, "TUTORIAL_STEP_COMPLETED")) {
            mPreferences.edit().putBoolean(PROP_TUTORIAL_COMPLETE, true).apply();
        }
    }

    @Override
    public void trackRevenueInUsd(BigDecimal price, String category, String action,
            String label, Map<String, ? extends Object> data) {
        long ltvInCents = Conversion.usdToCents(price);
        long storedLtv = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0L);
        // This is a running total, so a stored 500 plus a converted 199 is saved as 699.
        mPreferences.edit().putLong(PROP_LIFETIME_VALUE_CENTS, storedLtv + ltvInCents).apply();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    /** Current time in seconds. */
    private static long timestamp() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000L;
    }

    private void trackInstall() {
        long storedTimestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0L);
        // Zero means no install time is stored yet, so the first app start writes it and later
        // ones keep it.
        if (storedTimestamp == 0L) {
            long timestamp = timestamp();
            mLog.debug("{} : {}", PROP_INSTALL_TIMESTAMP, timestamp);
            mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, timestamp).apply();
        }
    }

    private void incrementSessionDuration(long duration) {
        long sessionDuration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0L);
        mPreferences.edit().putLong(PROP_TOTAL_SESSION_DURATION, sessionDuration + duration).apply();
    }

    private void incrementRunCounts(int versionCode) {
        int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
        int runCountThisVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);
        // Both counters go through one editor, so they are applied together; a first run of
        // version 42 sets each to 1.
        mPreferences.edit().putInt(PROP_RUN_COUNT, runCount + 1)
                .putInt(PROP_RUN_COUNT_VERSION_X + versionCode, runCountThisVersion + 1).apply();
    }
}
