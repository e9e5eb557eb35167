/*
 * Routes each placement to the first added manager whose servesPlacement accepts it, trying them
 * in the order they were added. Its own callbacks list is registered with every child in init, so
 * the game hears all the children's events through this one manager. A placement that no child
 * serves is reported as a failure with a null source.
 */
package com.nordanix.plugins.aads.video;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends each placement to the first of its managers that serves it; its callbacks hear every
 * manager's events.
 */
public class CompositeVideoAdsManager extends BaseVideoAdsManager {

    private final List<VideoAdsManager> mManagers = new CopyOnWriteArrayList<VideoAdsManager>();

    /**
     * Call every add before init; a manager added later is never given this manager's callbacks,
     * so its events would not reach the game.
     */
    public void add(VideoAdsManager manager) {
        mManagers.add(manager);
    }

    /**
     * Call once; each call registers mCallbacks with the children again, and they would report
     * every event that many times.
     */
    public void init() {
        for (VideoAdsManager manager : mManagers) {
            manager.addCallbacks(mCallbacks);
        }
    }

    @Override
    public boolean servesPlacement(String placement) {
        return find(placement) != null;
    }

    @Override
    public void preload(String placement) {
        final VideoAdsManager manager = find(placement);
        if (manager != null) {
            manager.preload(placement);
        } else {
            // The null source marks that no child manager handled the request.
            mCallbacks.onVideoFailed(null, placement, new IllegalArgumentException("No network serves " + placement));
        }
    }

    @Override
    public void show(String placement) {
        final VideoAdsManager manager = find(placement);
        if (manager != null) {
            manager.show(placement);
        } else {
            mCallbacks.onVideoFailed(null, placement, new IllegalArgumentException("No network serves " + placement));
        }
    }

    /**
     * Returns the first match in add order, so with two managers serving the same placement the
     * one added first always wins; null when none does.
     */
    private VideoAdsManager find(String placement) {
        for (VideoAdsManager manager : mManagers) {
            if (manager.servesPlacement(placement)) {
                return manager;
            }
        }
        return null;
    }
}
