/*
 * Lets Unity reach Analytics using only strings, ints and string arrays. Each method forwards to
 * the wrapped instance, rebuilding flattened key/value String[] data into a map with
 * UnityAStatsFactory.toMap. Only logEvent and trackRevenueInCents also pass their event and
 * subtype strings through Common.emptyToNull, and only logEvent parses value and level from
 * strings. The other logging methods forward their string arguments unchanged. Session calls and
 * getters pass straight through.
 */
package com.nordanix.plugins.astats.unity;

import android.text.TextUtils;

import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;

import java.math.BigDecimal;

public class UnityAnalytics {

    private final Analytics mAnalytics;

    public UnityAnalytics(Analytics analytics) {
        mAnalytics = analytics;
    }

    public void startSession() {
        mAnalytics.startSession();
    }

    public void stopSession() {
        mAnalytics.stopSession();
    }

    public void destroy() {
        mAnalytics.destroy();
    }

    /**
     * v and l arrive as decimal strings. Example: "12" becomes 12, while an empty or null string
     * leaves the Integer null. Non-numeric text such as "abc" makes Integer.parseInt throw
     * NumberFormatException before anything is forwarded.
     */
    public void logEvent(String event, String st1, String st2, String st3, String v, String l, String[] data) {
        Integer value = null;
        Integer level = null;
        if (!TextUtils.isEmpty(v)) {
            value = Integer.parseInt(v);
        }
        if (!TextUtils.isEmpty(l)) {
            level = Integer.parseInt(l);
        }

        // data is never passed as null here, because toMap turns a null array into an empty map.
        mAnalytics.logEvent(Common.emptyToNull(event), Common.emptyToNull(st1), Common.emptyToNull(st2),
                Common.emptyToNull(st3), value, level, UnityAStatsFactory.toMap(data));
    }

    /**
     * The int cents value is converted with Conversion.centsToUsd before forwarding. No value or
     * level applies to revenue.
     */
    public void trackRevenueInCents(int price, String st1, String st2, String st3, String[] data) {
        mAnalytics.trackRevenueInUsd(Conversion.centsToUsd(price), Common.emptyToNull(st1), Common.emptyToNull(st2),
                Common.emptyToNull(st3), UnityAStatsFactory.toMap(data));
    }

    /**
     * The amount is already a BigDecimal in USD and is forwarded without conversion. The item and
     * mission strings are not converted from empty to null.
     */
    public void logInAppPurchaseInUsd(BigDecimal amountInUsd, String itemName, String missionId, String missionType,
            String missionTier, int currencyBalance, int premiumCurrencyBalance, int secondsInGame, String[] data) {
        mAnalytics.logInAppPurchaseInUsd(amountInUsd, itemName, missionId, missionType, missionTier, currencyBalance,
                premiumCurrencyBalance, secondsInGame, UnityAStatsFactory.toMap(data));
    }

    /**
     * The cents amount is forwarded as an int, leaving any conversion to the wrapped Analytics.
     */
    public void logInAppPurchaseInCents(int amountInCents, String itemName, String missionId, String missionType,
            String missionTier, int currencyBalance, int premiumCurrencyBalance, int secondsInGame, String[] data) {
        mAnalytics.logInAppPurchaseInCents(amountInCents, itemName, missionId, missionType, missionTier,
                currencyBalance, premiumCurrencyBalance, secondsInGame, UnityAStatsFactory.toMap(data));
    }

    public void logTutorialStepCompleted(String tutorialStep, int nStep, String tutorialName, int secondsInGame,
            String[] data) {
        mAnalytics.logTutorialStepCompleted(tutorialStep, nStep, tutorialName, secondsInGame,
                UnityAStatsFactory.toMap(data));
    }

    public void logMissionStarted(String missionName, String missionType, String missionDifficulty,
            int currencyBalance, int secondaryCurrencyBalance, int secondsInGame, String[] data) {
        mAnalytics.logMissionStarted(missionName, missionType, missionDifficulty, currencyBalance,
                secondaryCurrencyBalance, secondsInGame, UnityAStatsFactory.toMap(data));
    }

    public void logMissionFailed(String missionFailReason, String missionId, String missionType, String missionTier,
            int currencyBalance, int premiumCurrencyBalance, int secondsInGame, String[] data) {
        mAnalytics.logMissionFailed(missionFailReason, missionId, missionType, missionTier, currencyBalance,
                premiumCurrencyBalance, secondsInGame, UnityAStatsFactory.toMap(data));
    }

    public void logMissionCompleted(String missionId, String missionType, String missionTier, int currencyBalance,
            int premiumCurrencyBalance, int secondsInGame, String[] data) {
        mAnalytics.logMissionCompleted(missionId, missionType, missionTier, currencyBalance, premiumCurrencyBalance,
                secondsInGame, UnityAStatsFactory.toMap(data));
    }

    public void logCurrencySink(int currencyAmount, String premiumCurrencyName, String sinkName, String sinkType,
            String missionId, String missionType, String missionTier, int currencyBalance, int premiumCurrencyBalance,
            int secondsInGame, String[] data) {
        mAnalytics.logCurrencySink(currencyAmount, premiumCurrencyName, sinkName, sinkType, missionId, missionType,
                missionTier, currencyBalance, premiumCurrencyBalance, secondsInGame, UnityAStatsFactory.toMap(data));
    }

    public void logCurrencySource(int currencyAmount, String premiumCurrencyName, String sourceName, String sourceType,
            String missionId, String missionType, String missionTier, int currencyBalance, int premiumCurrencyBalance,
            int secondsInGame, String[] data) {
        mAnalytics.logCurrencySource(currencyAmount, premiumCurrencyName, sourceName, sourceType, missionId,
                missionType, missionTier, currencyBalance, premiumCurrencyBalance, secondsInGame,
                UnityAStatsFactory.toMap(data));
    }

    public void setUserId(String userId) {
        mAnalytics.setUserId(userId);
    }

    public String getDeviceId() {
        return mAnalytics.getDeviceId();
    }

    public String getGameName() {
        return mAnalytics.getGameName();
    }

    public String getEnvironment() {
        return mAnalytics.getEnvironment();
    }

}
