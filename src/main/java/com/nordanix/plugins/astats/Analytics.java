/*
 * Fans game telemetry out to a list of AnalyticsImpl back ends. Session start and stop pass
 * through a running flag. Each typed log method turns its arguments into a single logEvent or
 * trackRevenueInUsd call with fixed category strings and a data map from missionData. Only the
 * session methods are synchronized; they share mSessionRunning and mAppStarted, while the log
 * methods loop over mImpls without a lock. Device id, game name and environment come from the data
 * getter. A user id goes only to back ends that accept one.
 */
package com.nordanix.plugins.astats;

import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The analytics the game uses: runs the session and hands every event to each back end.
 */
public class Analytics {

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /**
     * Back ends in list order; each one gets every session, event and revenue call.
     */
    private final List<AnalyticsImpl> mImpls;
    private final AnalyticsDataGetterImpl mDataGetter;
    private final EventBus mEventBus;
    private final Map<Integer, String> mData;

    /**
     * Keeps a second start or a stop without a start from reaching the back ends.
     */
    private boolean mSessionRunning;
    /**
     * Set on the first start and never cleared.
     */
    private boolean mAppStarted;

    public Analytics(List<AnalyticsImpl> impls, AnalyticsDataGetterImpl dataGetter, EventBus eventBus,
            Map<Integer, String> data) {
        mImpls = impls;
        mDataGetter = dataGetter;
        mEventBus = eventBus;
        mData = data;
    }

    /**
     * Does nothing while a session runs; only the first start is an app start.
     */
    public synchronized void startSession() {
        mLog.trace("startSession()");
        if (!mSessionRunning) {
            mSessionRunning = true;
            // Read before mAppStarted is set, so the first start passes true and every restart
            // after stopSession passes false.
            final boolean appStart = !mAppStarted;
            mAppStarted = true;
            for (AnalyticsImpl impl : mImpls) {
                impl.startSession(appStart);
            }
        }
    }

    /**
     * Does nothing when no session runs.
     */
    public synchronized void stopSession() {
        mLog.trace("stopSession()");
        if (mSessionRunning) {
            mSessionRunning = false;
            for (AnalyticsImpl impl : mImpls) {
                impl.stopSession();
            }
        }
    }

    public void destroy() {
        mLog.trace("destroy()");
        // Only ends the session; the back ends get no separate destroy call, and startSession can
        // still run afterwards.
        stopSession();
    }

    /**
     * Passes the arguments unchanged to each back end; the typed methods below fill name, st1 to
     * st3, value and level for it.
     */
    public void logEvent(String name, String st1, String st2, String st3, Integer value, Integer level,
            Map<String, ? extends Object> data) {
        for (AnalyticsImpl impl : mImpls) {
            impl.logEvent(name, st1, st2, st3, value, level, data);
        }
    }

    public void trackRevenueInUsd(BigDecimal usd, String st1, String st2, String st3,
            Map<String, ? extends Object> data) {
        for (AnalyticsImpl impl : mImpls) {
            impl.trackRevenueInUsd(usd, st1, st2, st3, data);
        }
    }

    public void logInAppPurchaseInUsd(BigDecimal amountInUsd, String itemName, String missionId, String missionType,
            String missionTier, int currencyBalance, int premiumCurrencyBalance, int secondsInGame,
            Map<String, ? extends Object> data) {
        // Example: buying sword for 1.99 in mission m1 gives trackRevenueInUsd(1.99, "IAP",
        // "sword", "m1", map), with itemName added to the mission data.
        final Map<String, Object> map = missionData(missionId, missionType, missionTier, currencyBalance,
                premiumCurrencyBalance, secondsInGame, data);
        Misc.putIfNotEmpty(map, "itemName", itemName);
        trackRevenueInUsd(amountInUsd, "IAP", itemName, missionId, map);
    }

    public void logInAppPurchaseInCents(int amountInCents, String itemName, String missionId, String missionType,
            String missionTier, int currencyBalance, int premiumCurrencyBalance, int secondsInGame,
            Map<String, ? extends Object> data) {
        // Goes through Conversion.centsToUsd, so the back ends see dollars on both purchase paths.
        logInAppPurchaseInUsd(Conversion.centsToUsd(amountInCents), itemName, missionId, missionType, missionTier,
                currencyBalance, premiumCurrencyBalance, secondsInGame, data);
    }

    public void logTutorialStepCompleted(String tutorialStep, int nStep, String tutorialName, int secondsInGame,
            Map<String, ? extends Object> data) {
        // Tutorial events carry no mission fields; only secondsInGame joins the caller's data.
        final Map<String, Object> map = new HashMap<String, Object>();
        Misc.putAll(map, data);
        Misc.putIfNotNull(map, "secondsInGame", secondsInGame);
        // The step is the event name and nStep its value, under PROG and TUTORIAL_STEP_COMPLETED.
        logEvent(tutorialStep, "PROG", "TUTORIAL_STEP_COMPLETED", tutorialName, nStep, null, map);
    }

    public void logMissionStarted(String missionName, String missionType, String missionDifficulty,
            int currencyBalance, int secondaryCurrencyBalance, int secondsInGame, Map<String, ? extends Object> data) {
        // The mission name also serves as missionId in the data map.
        logEvent(missionName, "PROG", "MISSION_STARTED", missionType, null, null, missionData(missionName,
                missionType, missionDifficulty, currencyBalance, secondaryCurrencyBalance, secondsInGame, data));
    }

    public void logMissionFailed(String missionFailReason, String missionId, String missionType, String missionTier,
            int currencyBalance, int premiumCurrencyBalance, int secondsInGame, Map<String, ? extends Object> data) {
        final Map<String, Object> map = missionData(missionId, missionType, missionTier, currencyBalance,
                premiumCurrencyBalance, secondsInGame, data);
        Misc.putIfNotEmpty(map, "missionFailReason", missionFailReason);
        logEvent(missionId, "PROG", "MISSION_FAILED", missionType, null, null, map);
    }

    public void logMissionCompleted(String missionId, String missionType, String missionTier, int currencyBalance,
            int premiumCurrencyBalance, int secondsInGame, Map<String, ? extends Object> data) {
        logEvent(missionId, "PROG", "MISSION_COMPLETED", missionType, null, null, missionData(missionId,
                missionType, missionTier, currencyBalance, premiumCurrencyBalance, secondsInGame, data));
    }

    public void logCurrencySink(int currencyAmount, String premiumCurrencyName, String sinkName, String sinkType,
            String missionId, String missionType, String missionTier, int currencyBalance, int premiumCurrencyBalance,
            int secondsInGame, Map<String, ? extends Object> data) {
        // Sinks and sources share logCurrency and differ only in st2, SINK or SOURCE.
        logCurrency("SINK", currencyAmount, premiumCurrencyName, sinkName, sinkType, missionId, missionType,
                missionTier, currencyBalance, premiumCurrencyBalance, secondsInGame, data);
    }

    public void logCurrencySource(int currencyAmount, String premiumCurrencyName, String sourceName,
            String sourceType, String missionId, String missionType, String missionTier, int currencyBalance,
            int premiumCurrencyBalance, int secondsInGame, Map<String, ? extends Object> data) {
        logCurrency("SOURCE", currencyAmount, premiumCurrencyName, sourceName, sourceType, missionId, missionType,
                missionTier, currencyBalance, premiumCurrencyBalance, secondsInGame, data);
    }

    public void setUserId(String userId) {
        for (AnalyticsImpl impl : mImpls) {
            // Back ends that do not implement AnalyticsDataSetterImpl are skipped without notice.
            if (impl instanceof AnalyticsDataSetterImpl) {
                ((AnalyticsDataSetterImpl) impl).setUserId(userId);
            }
        }
    }

    public String getDeviceId() {
        // Delegates to the getter given at construction; the back ends are not asked.
        return mDataGetter.getDeviceId();
    }

    public String getGameName() {
        return mDataGetter.getGameName();
    }

    public String getEnvironment() {
        return mDataGetter.getEnvironment();
    }

    private void logCurrency(String st2, int currencyAmount, String premiumCurrencyName, String name, String type,
            String missionId, String missionType, String missionTier, int currencyBalance, int premiumCurrencyBalance,
            int secondsInGame, Map<String, ? extends Object> data) {
        final Map<String, Object> map = missionData(missionId, missionType, missionTier, currencyBalance,
                premiumCurrencyBalance, secondsInGame, data);
        Misc.putIfNotEmpty(map, "premiumCurrencyName", premiumCurrencyName);
        // Example: a sink of 50 named shop of type item becomes logEvent("shop", "ECON", "SINK",
        // "item", 50, null, map).
        logEvent(name, "ECON", st2, type, currencyAmount, null, map);
    }

    private static Map<String, Object> missionData(String missionId, String missionType, String missionTier,
            int currencyBalance, int premiumCurrencyBalance, int secondsInGame, Map<String, ? extends Object> data) {
        // Each call builds its own HashMap, starting from the caller's data, so callers can add
        // more keys to it, as the purchase, failure and currency paths do.
        final Map<String, Object> map = new HashMap<String, Object>();
        Misc.putAll(map, data);
        Misc.putIfNotEmpty(map, "missionId", missionId);
        Misc.putIfNotEmpty(map, "missionType", missionType);
        Misc.putIfNotEmpty(map, "missionTier", missionTier);
        Misc.putIfNotNull(map, "currencyBalance", currencyBalance);
        Misc.putIfNotNull(map, "premiumCurrencyBalance", premiumCurrencyBalance);
        Misc.putIfNotNull(map, "secondsInGame", secondsInGame);
        return map;
    }
}
