/*
 * Serves the listed placements through the static TapjoyGlu calls. Before each preload and show it
 * installs its own listener in TapjoyGlu, and that listener passes every event on to this
 * manager's callbacks with the source named.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.astats.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Tapjoy's videos, through TapjoyGlu, for the listed placements.
 */
public class TapjoyVideoManager extends BaseVideoAdsManager {

    private static final String SOURCE = "tapjoy";

    private final List<String> mSupportedPlacements;
    // TapjoyGlu reports a null source; this names it. TapjoyGlu.init and other managers replace
    // TapjoyGlu's callbacks, so preload and show hand these on again.
    private final Callbacks mTapjoyCallbacks;

    public TapjoyVideoManager(List<String> supportedPlacements) {
        // Copies the list, so later changes to the caller's list do not change which placements
        // this manager serves.
        mSupportedPlacements = new ArrayList<String>(supportedPlacements);
        mTapjoyCallbacks = new Callbacks() {
            @Override
            public void onVideoPreloaded(String source, String placement) {
                mCallbacks.onVideoPreloaded(Common.or(source, SOURCE), placement);
            }

            @Override
            public void onVideoRewardReceived(com.nordanix.plugins.aads.Reward reward) {
                // Rewards carry no source, so they pass through unchanged.
                mCallbacks.onVideoRewardReceived(reward);
            }

            @Override
            public void onVideoStarted(String source, String placement) {
                mCallbacks.onVideoStarted(Common.or(source, SOURCE), placement);
            }

            @Override
            public void onVideoFailed(String source, String placement, Throwable error) {
                mCallbacks.onVideoFailed(Common.or(source, SOURCE), placement, error);
            }

            @Override
            public void onVideoFinished(String source, String placement, boolean completed) {
                mCallbacks.onVideoFinished(Common.or(source, SOURCE), placement, completed);
            }

            @Override
            public void onVideoClicked(String source, String placement) {
                mCallbacks.onVideoClicked(Common.or(source, SOURCE), placement);
            }
        };
    }

    @Override
    public boolean servesPlacement(String placement) {
        // A placement matches only by equals against the listed names.
        return mSupportedPlacements.contains(placement);
    }

    @Override
    public void preload(String placement) {
        // The listener is installed before the call, so events from this request reach this
        // manager even if another manager set TapjoyGlu's callbacks in between.
        TapjoyGlu.setVideoAdsCallbacks(mTapjoyCallbacks);
        TapjoyGlu.preloadVideoAd(placement);
    }

    @Override
    public void show(String placement) {
        TapjoyGlu.setVideoAdsCallbacks(mTapjoyCallbacks);
        TapjoyGlu.showVideoAd(placement);
    }
}
