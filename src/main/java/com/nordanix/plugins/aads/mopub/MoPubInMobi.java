/*
 * Adapts an InMobi interstitial to MoPub's custom-event interstitial contract. MoPub calls
 * loadInterstitial, which resolves a placement from the server and local extras, checks the
 * context and configuration, and then creates and loads an IMInterstitial with this object as its
 * listener. InMobi callbacks are forwarded to the stored MoPub listener, with InMobi error codes
 * folded into MoPub ones. showInterstitial shows the ad only when it reports READY, and
 * onInvalidate stops any pending load. loadInterstitial must run first, because it sets the
 * listener and interstitial fields that the callbacks and showInterstitial use.
 */
package com.nordanix.plugins.aads.mopub;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MoPubInMobi extends CustomEventInterstitial implements IMInterstitialListener {
    private static final String PLACEMENT_KEY = "placement";

    private final Logger mLog = LoggerFactory.getLogger(this.getClass());

    private IMInterstitial mInterstitial;

    private CustomEventInterstitialListener mListener;

    @Override
    public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
        mLog.trace("onInterstitialFailed({}, {})", interstitial, errorCode);

        MoPubErrorCode err;
        // INVALID_REQUEST and NETWORK_ERROR both become NETWORK_INVALID_STATE. INTERNAL_ERROR, and
        // any code not listed, becomes INTERNAL_ERROR.
        switch (errorCode) {
            case NO_FILL:
                err = MoPubErrorCode.NO_FILL;
                break;

            case INVALID_REQUEST:
            case NETWORK_ERROR:
                err = MoPubErrorCode.NETWORK_INVALID_STATE;
                break;

            case INTERNAL_ERROR:
            default:
                err = MoPubErrorCode.INTERNAL_ERROR;
                break;
        }

        mListener.onInterstitialFailed(err);
    }

    @Override
    public void onInterstitialLoaded(IMInterstitial interstitial) {
        mLog.trace("onInterstitialLoaded({})", interstitial);
        mListener.onInterstitialLoaded();
    }

    @Override
    public void onShowInterstitialScreen(IMInterstitial interstitial) {
        mLog.trace("onShowInterstitialScreen({})", interstitial);
        mListener.onInterstitialShown();
    }

    @Override
    public void onDismissInterstitialScreen(IMInterstitial interstitial) {
        mLog.trace("onDismissInterstitialScreen({})", interstitial);
        mListener.onInterstitialDismissed();
    }

    @Override
    public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
        // Interactions inside the ad are only logged, and MoPub hears nothing of them; clicks
        // reach MoPub through onLeaveApplication instead.
        mLog.trace("onInterstitialInteraction({}, {})", interstitial, params);
    }

    @Override
    public void onLeaveApplication(IMInterstitial interstitial) {
        mLog.trace("onLeaveApplication({})", interstitial);
        // Leaving the application is what MoPub is told as a click.
        mListener.onInterstitialClicked();
    }

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // The listener is stored before any check, so the InMobi callbacks and showInterstitial
        // can report to it later.
        mListener = listener;

        try {
            String placementId = serverExtras.get(PLACEMENT_KEY);

            // compute placement id
            @SuppressWarnings("unchecked")
            Map<String,String> mapping = (Map<String,String>) localExtras
                    .get("inmobi-placement-mapping");
            String defaultPlacement = (String) localExtras
                    .get("inmobi-default-placement");
            // The resolved placement is the mapped value, else the default, else the raw id. For
            // example, with mapping {"a" -> "X"}, id "a" gives "X"; id "b" with default "D" gives
            // "D"; id "b" with no default gives "b".
            String placement = mapPlacementId(mapping, placementId, defaultPlacement);

            // validate context
            if (!(context instanceof Activity)) {
                mLog.error("Context is not an Activity, but {}", (context != null
                        ? context.getClass() : "<null>"));
                listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                return;
            }

            // check if we're initialized
            if (localExtras.get("inmobi") == null) {
                mLog.error("InMobi is disabled");
                listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                return;
            }

            // ensure valid placement
            if (TextUtils.isEmpty(placement)) {
                mLog.error("No mapping for placement {}", placementId);
                listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            // create a new interstitial
            mInterstitial = new IMInterstitial((Activity) context, placement);

            // load the interstitial
            mInterstitial.setIMInterstitialListener(this);
            mInterstitial.loadInterstitial();
        } catch (RuntimeException e) {
            mLog.error("Failed to load interstitial", e);
            listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        try {
            // If no interstitial was ever created, the NullPointerException raised here is caught
            // below and reported as INTERNAL_ERROR.
            if (mInterstitial.getState() == IMInterstitial.State.READY) {
                mInterstitial.show();
            } else {
                mLog.error("Trying to show interstitial in state {}", mInterstitial.getState());
                mListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
        } catch (RuntimeException e) {
            mLog.error("Failed to show interstitial", e);
            mListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        if (mInterstitial != null) {
            mInterstitial.stopLoading();
        }
    }

    /**
     * A lookup is made only when both the map and the target are non-null. A null deflt falls back
     * to target, so the result is null only when the lookup finds nothing and both deflt and
     * target are null.
     */
    private static String mapPlacementId(Map<String, String> map, String target, String deflt) {
        String value = null;

        if (map != null && target != null) {
            value = map.get(target);
        }

        if (value == null) {
            value = (deflt != null) ? deflt : target;
        }

        return value;
    }
}
