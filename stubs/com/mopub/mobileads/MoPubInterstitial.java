/*
 * Stand-in for the MoPub SDK's interstitial. As MoPub does, it loads an ad unit by creating the
 * custom event class that the ad server names for it, by reflection, and hands it the local and
 * server extras. The ad server's answers are the setting adResponses (ad unit to class name and
 * server extras), which a test or the example gives; an ad unit without an answer has no fill.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubInterstitial {

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /** What the ad server answers for an ad unit. */
    public static class AdResponse {
        final String customEventClassName;
        final Map<String, String> serverExtras;

        public AdResponse(String customEventClassName, Map<String, String> serverExtras) {
            this.customEventClassName = customEventClassName;
            this.serverExtras = serverExtras;
        }
    }

    public static final Map<String, AdResponse> adResponses = new ConcurrentHashMap<String, AdResponse>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String adUnitId;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private InterstitialAdListener listener;
    private CustomEventInterstitial customEvent;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = new HashMap<String, Object>(localExtras);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        invalidate();
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AdResponse response = adResponses.get(adUnitId);
                if (response == null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                    return;
                }
                final CustomEventInterstitial event;
                try {
                    final Constructor<?> constructor = Class.forName(response.customEventClassName).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    event = (CustomEventInterstitial) constructor.newInstance();
                } catch (Exception e) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    return;
                }
                customEvent = event;
                // No timeout is set here, so an event that never reports leaves the interstitial
                // unready with no callback. MoPub fails a load that the adapter does not answer in
                // time.
                event.loadInterstitial(activity, new Relay(event), localExtras, new HashMap<String, String>(response.serverExtras));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        System.out.println("MoPubInterstitial.show(" + adUnitId + ")");
        customEvent.showInterstitial();
        return true;
    }

    public void destroy() {
        invalidate();
        ready = false;
    }

    private void invalidate() {
        if (customEvent != null) {
            customEvent.onInvalidate();
            customEvent = null;
        }
    }

    /** Passes the custom event's reports on while it is the current one. */
    private class Relay implements CustomEventInterstitial.CustomEventInterstitialListener {
        private final CustomEventInterstitial event;

        Relay(CustomEventInterstitial event) {
            this.event = event;
        }

        private boolean current() {
            return customEvent == event;
        }

        @Override
        public void onInterstitialLoaded() {
            if (current()) {
                ready = true;
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        }

        @Override
        public void onInterstitialFailed(MoPubErrorCode errorCode) {
            if (current()) {
                ready = false;
                listener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
            }
        }

        @Override
        public void onInterstitialShown() {
            if (current()) {
                listener.onInterstitialShown(MoPubInterstitial.this);
            }
        }

        @Override
        public void onInterstitialClicked() {
            if (current()) {
                listener.onInterstitialClicked(MoPubInterstitial.this);
            }
        }

        @Override
        public void onInterstitialDismissed() {
            if (current()) {
                listener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        }
    }
}
