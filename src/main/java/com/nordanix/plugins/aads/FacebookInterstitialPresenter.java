/*
 * Adapts InterstitialPresenter to FacebookAds.broadcastShow, fetching the current activity from
 * the platform environment at each show, so no activity reference is kept between calls.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.facebook.FacebookAds;

/**
 * Shows interstitials through Facebook.
 */
public class FacebookInterstitialPresenter implements InterstitialPresenter {

    private final AAdsPlatformEnvironment mPlatformEnvironment;

    public FacebookInterstitialPresenter(AAdsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    @Override
    public void show(String placement) {
        FacebookAds.broadcastShow(mPlatformEnvironment.getCurrentActivity(), placement);
    }
}
