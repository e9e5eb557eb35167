/*
 * Stand-in for the AdColony video network: zones are configured with the app id, a configured
 * zone's video loads at once and, played, starts and closes at once without UI, answering on the
 * main looper. A video watched to its end grants the zone's reward (zoneRewards, which a test may
 * set; 1 otherwise) to the reward listener.
 */
package com.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdColony {

    public interface LoadListener {
        void onLoaded(String zone);

        void onFailed(String zone);
    }

    public interface PlayListener {
        void onStarted(String zone);

        void onClosed(String zone);
    }

    public interface RewardListener {
        void onReward(String zone, int amount);
    }

    public static final Map<String, Integer> zoneRewards = new ConcurrentHashMap<String, Integer>();

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> zones = new CopyOnWriteArraySet<String>();
    private static RewardListener rewardListener;

    private AdColony() {
    }

    public static void configure(Activity activity, String appId, String store, String customId, String... zoneIds) {
        System.out.println("AdColony.configure(" + appId + ", " + store + ", " + customId + ", " + Arrays.toString(zoneIds) + ")");
        zones.clear();
        if (!TextUtils.isEmpty(appId)) {
            zones.addAll(Arrays.asList(zoneIds));
        }
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void load(final String zone, final LoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (zones.contains(zone)) {
                    listener.onLoaded(zone);
                } else {
                    listener.onFailed(zone);
                }
            }
        });
    }

    public static void play(final String zone, final PlayListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStarted(zone);
                final Integer amount = zoneRewards.get(zone);
                if (rewardListener != null) {
                    rewardListener.onReward(zone, amount != null ? amount : 1);
                }
                listener.onClosed(zone);
            }
        });
    }
}
