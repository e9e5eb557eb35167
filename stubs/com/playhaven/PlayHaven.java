/*
 * Stand-in for the PlayHaven content network: once configured with a token and a secret, a
 * placement's content loads at once and, shown, is displayed and dismissed at once without UI,
 * answering on the main looper. A click is reported only when a test sets clickOnShow.
 */
package com.playhaven;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class PlayHaven {

    public interface ContentListener {
        void onLoaded(String placement);

        void onFailed(String placement, String error);

        void onShown(String placement);

        void onClicked(String placement);

        void onDismissed(String placement);
    }

    public static boolean clickOnShow;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean configured;
    private static ContentListener listener;

    private PlayHaven() {
    }

    public static void configure(Context context, String token, String secret, String gcmProjectNumber) {
        System.out.println("PlayHaven.configure(" + token + ", " + gcmProjectNumber + ")");
        configured = !TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret);
    }

    public static void setContentListener(ContentListener contentListener) {
        listener = contentListener;
    }

    public static void preload(final String placement) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (configured) {
                    listener.onLoaded(placement);
                } else {
                    listener.onFailed(placement, "not configured");
                }
            }
        });
    }

    public static void show(final String placement) {
        System.out.println("PlayHaven.show(" + placement + ")");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!configured) {
                    listener.onFailed(placement, "not configured");
                    return;
                }
                listener.onShown(placement);
                if (clickOnShow) {
                    listener.onClicked(placement);
                }
                listener.onDismissed(placement);
            }
        });
    }
}
