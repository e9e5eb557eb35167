/*
 * Listener that ignores every video event. Its shared INSTANCE serves where a listener is required
 * but nothing should happen, and subclasses can override only the events they need.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

/**
 * Callbacks that do nothing.
 */
public class EmptyCallbacks implements VideoAdsManager.Callbacks {

    public static final EmptyCallbacks INSTANCE = new EmptyCallbacks();

    /**
     * Protected, so there is no new instance apart from INSTANCE except through a subclass.
     */
    protected EmptyCallbacks() {
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
    }

    @Override
    public void onVideoStarted(String source, String placement) {
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable error) {
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean completed) {
    }

    @Override
    public void onVideoClicked(String source, String placement) {
    }
}
