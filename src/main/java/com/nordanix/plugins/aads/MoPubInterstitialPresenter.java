/*
 * Turns each show request into a broadcast on the shared event bus, with the current activity as
 * context, so the subscribed MoPubGlu shows it on its own looper.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.mopub.MoPubGlu;

/**
 * Shows interstitials through MoPub.
 */
public class MoPubInterstitialPresenter implements InterstitialPresenter {

    private final AAdsPlatformEnvironment mPlatformEnvironment;

    public MoPubInterstitialPresenter(AAdsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    @Override
    public void show(String placement) {
        MoPubGlu.broadcastShow(mPlatformEnvironment.getCurrentActivity(), placement);
    }
}
