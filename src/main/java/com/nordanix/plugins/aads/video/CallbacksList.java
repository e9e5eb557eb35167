/*
 * Fans each video event out to every registered callbacks object in turn. Managers keep one of
 * these and call it as if it were a single listener. It is backed by a copy-on-write list, so a
 * loop works on a snapshot: callbacks added or removed during dispatch only take effect from the
 * next event. Adding the same object twice makes it hear every event twice.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every event on to each callbacks object added to it.
 */
class CallbacksList implements VideoAdsManager.Callbacks {

    /**
     * The copy-on-write list lets the dispatch loops run while other threads add or remove
     * callbacks, without locking.
     */
    private final Collection<VideoAdsManager.Callbacks> mCallbacks = new CopyOnWriteArrayList<VideoAdsManager.Callbacks>();

    void add(VideoAdsManager.Callbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    /**
     * Removes one occurrence; an object that was never added leaves the list unchanged.
     */
    void remove(VideoAdsManager.Callbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
        // An exception thrown by one callback ends the loop, so the callbacks after it miss this
        // event.
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoPreloaded(source, placement);
        }
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoRewardReceived(reward);
        }
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoStarted(source, placement);
        }
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable error) {
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoFailed(source, placement, error);
        }
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean completed) {
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoFinished(source, placement, completed);
        }
    }

    @Override
    public void onVideoClicked(String source, String placement) {
        for (VideoAdsManager.Callbacks c : mCallbacks) {
            c.onVideoClicked(source, placement);
        }
    }
}
