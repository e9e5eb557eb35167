/*
 * Bridges MoPub interstitials to a VideoAdsManager passed in the local extras under "videoads".
 * loadInterstitial checks that the manager is present and the "placement" server extra is
 * non-empty. It then registers an anonymous Callbacks that keeps only events for this placement
 * and relays them to the MoPub listener through Common.runOnUIThread, and finally preloads the
 * placement. onInvalidate removes those callbacks again.
 */
package com.nordanix.plugins.aads.mopub;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MoPubVideoAds extends CustomEventInterstitial {
    private static final String PLACEMENT_KEY = "placement";

    private final Logger mLog = LoggerFactory.getLogger(this.getClass());

    private CustomEventInterstitialListener mInterstitialListener;

    private VideoAdsManager mVideoAds;

    private VideoAdsManager.Callbacks mCallbacks;

    private String mPlacement;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> remoteExtras) {
        mInterstitialListener = listener;

        // A value of another type here throws a ClassCastException, which this method does not
        // catch.
        mVideoAds = (VideoAdsManager) localExtras
                .get("videoads");
        mPlacement = remoteExtras.get(PLACEMENT_KEY);

        if (mVideoAds == null) {
            mLog.error("VideoAds are disabled");
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        } else if (TextUtils.isEmpty(mPlacement)) {
            mLog.error("{} is empty", PLACEMENT_KEY);
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // Every callback compares the event's placement with mPlacement, so events for other
            // placements sharing the manager are ignored.
            mCallbacks = new VideoAdsManager.Callbacks() {
                @Override
                public void onVideoPreloaded(String source, String placement) {
                    if (TextUtils.equals(placement, mPlacement)) {
                        // MoPub listener calls are posted through Common.runOnUIThread rather than
                        // made on the thread that delivers the video event.
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mInterstitialListener.onInterstitialLoaded();
                            }
                        });
                        
                    }
                }
    
                @Override
                public void onVideoRewardReceived(Reward reward) {
                }
    
                @Override
                public void onVideoStarted(String source, String placement) {
                    if (TextUtils.equals(placement, mPlacement)) {
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mInterstitialListener.onInterstitialShown();
                            }
                        });                        
                    }
                }
    
                @Override
                public void onVideoFailed(String source, String placement, Throwable failure) {
                    if (TextUtils.equals(placement, mPlacement)) {
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Throwable is not inspected, so every video failure becomes
                                // UNSPECIFIED.
                                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                            }
                        });
                    }
                }
    
                @Override
                public void onVideoFinished(String source, String placement, boolean skipped) {
                    if (TextUtils.equals(placement, mPlacement)) {
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Completed and skipped videos are both reported as a dismissal;
                                // the skipped flag is ignored.
                                mInterstitialListener.onInterstitialDismissed();
                            }
                        });
                    }
                }
    
                @Override
                public void onVideoClicked(String source, String placement) {
                    if (TextUtils.equals(placement, mPlacement)) {
                        Common.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mInterstitialListener.onInterstitialClicked();
                            }
                        });
                    }
                }
            };
    
            // The callbacks are registered before preload, so a preload result delivered at once
            // is still seen.
            mVideoAds.addCallbacks(mCallbacks);
    
            // load the placement
            mVideoAds.preload(mPlacement);
        }
    }

    @Override
    protected void showInterstitial() {
        mLog.trace("showInterstitial()");
        // This relies on a successful load having set mVideoAds and mPlacement.
        mVideoAds.show(mPlacement);
    }

    @Override
    protected void onInvalidate() {
        mLog.trace("onInvalidate()");

        // Both fields stay null when validation failed, so in that case there is nothing to
        // remove.
        if (mVideoAds != null && mCallbacks != null) {
            mVideoAds.removeCallbacks(mCallbacks);
        }
    }

}
