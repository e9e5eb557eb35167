package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

/**
 * Preloads and shows rewarded videos by placement and reports what happens to its callbacks.
 */
public interface VideoAdsManager {

    /**
     * The source names the network that handled the event. CompositeVideoAdsManager passes null
     * when no network serves the placement.
     */
    interface Callbacks {

        void onVideoPreloaded(String source, String placement);

        void onVideoRewardReceived(Reward reward);

        void onVideoStarted(String source, String placement);

        void onVideoFailed(String source, String placement, Throwable error);

        /**
         * @param completed true when the video played to its end.
         */
        void onVideoFinished(String source, String placement, boolean completed);

        void onVideoClicked(String source, String placement);
    }

    void addCallbacks(Callbacks callbacks);

    void removeCallbacks(Callbacks callbacks);

    /**
     * @return whether preload and show of this placement go to this manager.
     */
    boolean servesPlacement(String placement);

    /**
     * For the managers here, the outcome, including failure, arrives through the callbacks.
     */
    void preload(String placement);

    void show(String placement);
}
