/*
 * Relays each placement status change to every registered ActivityListener, and destroy drops them
 * all.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.astats.util.Common;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySubject implements PlacementManager.ActivityListener {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /** The set of listeners registered at this point in time. */
    private final Collection<PlacementManager.ActivityListener> mListeners = new CopyOnWriteArraySet<PlacementManager.ActivityListener>();

    public void destroy() {
        mListeners.clear();
    }

    public void addListener(final PlacementManager.ActivityListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final PlacementManager.ActivityListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onPlacementStatusChanged(final PlacementManager.StatusChange statusChange) {
        // Iteration runs over a snapshot of the CopyOnWriteArraySet, so listeners may add or
        // remove themselves during a broadcast.
        for (PlacementManager.ActivityListener listener : mListeners) {
            try {
                listener.onPlacementStatusChanged(statusChange);
            } catch (Throwable e) {
                // A failing listener's error goes to Common.throwIfFatal, then is logged, so the
                // remaining listeners still receive the change.
                Common.throwIfFatal(e);
                mLog.warn("onPlacementStatusChanged failed", e);
            }
        }
    }
}
