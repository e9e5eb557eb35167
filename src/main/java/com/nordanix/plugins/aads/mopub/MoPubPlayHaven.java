/*
 * Routes a MoPub interstitial request to a PlayHaven placement through PlayHavenGlu's static
 * calls. A load with a non-empty "placement" server extra registers this object for placement
 * activity and preloads that placement. Status changes for the placement are turned into MoPub
 * listener calls by MoPubUtils, and onInvalidate unregisters this object.
 */
package com.nordanix.plugins.aads.mopub;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MoPubPlayHaven extends CustomEventInterstitial
        implements PlacementManager.ActivityListener {
    private static final String PLACEMENT_KEY = "placement";

    private final Logger mLog = LoggerFactory.getLogger(this.getClass());

    private String mPlacement;

    private CustomEventInterstitialListener mInterstitialListener;

    @Override
    public void onPlacementStatusChanged(PlacementManager.StatusChange statusChange) {
        // Changes arrive for every placement, so only those for this object's placement are
        // forwarded. TextUtils.equals also treats two nulls as equal.
        if (TextUtils.equals(statusChange.placement, mPlacement)) {
            MoPubUtils.reportPlacementStatusChange(statusChange, mInterstitialListener);
        }
    }

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> remoteExtras) {
        
        mInterstitialListener = listener;
        
        if (extrasAreValid(remoteExtras)) {
            // listen for placement status changes
            PlayHavenGlu.addActivityListener(this);

            mPlacement = remoteExtras.get(PLACEMENT_KEY);

            // load the placement
            PlayHavenGlu.preload(mPlacement);
        } else {
            // A missing or empty placement fails the load without registering for status changes
            // or preloading.
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        mLog.trace("showInterstitial()");
        PlayHavenGlu.show(mPlacement);
    }

    @Override
    protected void onInvalidate() {
        mLog.trace("onInvalidate()");

        // stop listening for placement status changes
        PlayHavenGlu.removeActivityListener(this);
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        String placement = serverExtras.get(PLACEMENT_KEY);
        return !TextUtils.isEmpty(placement);
    }

}
