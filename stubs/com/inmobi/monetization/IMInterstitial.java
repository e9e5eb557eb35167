/*
 * Stand-in for the InMobi SDK's interstitial: loads at once (a placement that is not a number is
 * an invalid request) and, shown, is displayed and dismissed at once without UI, answering on the
 * main looper. Leaving the app (a click) is reported only when a test sets clickOnShow.
 */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {

    public enum State {
        INIT, LOADING, READY, ACTIVE
    }

    public static boolean clickOnShow;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placement;
    private IMInterstitialListener listener;
    private State state = State.INIT;

    public IMInterstitial(Activity activity, String placement) {
        this.placement = placement;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadInterstitial() {
        state = State.LOADING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.LOADING) {
                    return;
                }
                if (!placement.matches("\\d+")) {
                    state = State.INIT;
                    listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.INVALID_REQUEST);
                } else {
                    state = State.READY;
                    listener.onInterstitialLoaded(IMInterstitial.this);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    /**
     * onInterstitialInteraction is never called here, while InMobi calls it when the user
     * interacts with the ad.
     */
    public void show() {
        System.out.println("IMInterstitial.show(" + placement + ")");
        state = State.ACTIVE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShowInterstitialScreen(IMInterstitial.this);
                if (clickOnShow) {
                    listener.onLeaveApplication(IMInterstitial.this);
                }
                state = State.INIT;
                listener.onDismissInterstitialScreen(IMInterstitial.this);
            }
        });
    }

    public void stopLoading() {
        if (state == State.LOADING) {
            state = State.INIT;
        }
    }
}
