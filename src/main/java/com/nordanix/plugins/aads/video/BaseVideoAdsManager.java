package com.nordanix.plugins.aads.video;

/**
 * Keeps the callbacks of a VideoAdsManager; mCallbacks hands each event on to all of them.
 */
abstract class BaseVideoAdsManager implements VideoAdsManager {

    /**
     * Final, so a composite can hand this list once to its managers and still reach callbacks
     * added to it later.
     */
    protected final CallbacksList mCallbacks = new CallbacksList();

    @Override
    public void addCallbacks(Callbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void removeCallbacks(Callbacks callbacks) {
        mCallbacks.remove(callbacks);
    }
}
