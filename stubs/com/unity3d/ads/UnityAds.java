/*
 * Stand-in for the Unity Ads video network: once initialised with a game id, a zone's video is
 * ready at once and, shown, starts and finishes at once without UI, answering on the main looper.
 * A video is skipped only when a test sets skipVideos.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class UnityAds {

    public interface Listener {
        void onReady(String zone);

        void onStart(String zone);

        void onFinish(String zone, boolean skipped);

        void onError(String zone, String message);
    }

    public static boolean skipVideos;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Listener listener;
    private static boolean initialised;

    private UnityAds() {
    }

    public static void init(Activity activity, String gameId, boolean debug, String userId, Listener adsListener) {
        System.out.println("UnityAds.init(" + gameId + ", " + userId + ")");
        listener = adsListener;
        initialised = !TextUtils.isEmpty(gameId);
    }

    public static void load(final String zone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initialised) {
                    listener.onReady(zone);
                } else {
                    listener.onError(zone, "not initialised");
                }
            }
        });
    }

    public static void show(final String zone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(zone);
                listener.onFinish(zone, skipVideos);
            }
        });
    }
}
