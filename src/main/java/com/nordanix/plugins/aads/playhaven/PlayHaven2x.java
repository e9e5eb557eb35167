/*
 * Configures PlayHaven on construction and adapts its content listener into two outlets. Every
 * event becomes a PlacementManager.StatusChange for the status listener, and shown and dismissed
 * events also go to the game's callbacks. preload and show forward to PlayHaven by placement name.
 */
package com.nordanix.plugins.aads.playhaven;

import android.content.Context;

import com.nordanix.plugins.aads.PlacementManager;
import com.playhaven.PlayHaven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the PlayHaven network: reports each placement's status to the status listener, and the
 * content shown and dismissed to the game.
 */
public class PlayHaven2x {

    /**
     * Optional game hooks; the constructor accepts null and then skips them.
     */
    public interface Callbacks {
        void onContentShown(String placement);

        void onContentDismissed(String placement);
    }

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    public PlayHaven2x(Context context, final Callbacks callbacks, String token, String secret,
                       String gcmProjectNumber, final PlacementManager.ActivityListener statusListener) {
        PlayHaven.configure(context, token, secret, gcmProjectNumber);
        PlayHaven.setContentListener(new PlayHaven.ContentListener() {
            @Override
            public void onLoaded(String placement) {
                report(placement, PlacementManager.Status.LOADED);
            }

            @Override
            public void onFailed(String placement, String error) {
                // The error text is only logged; the status listener receives a bare FAILED.
                mLog.warn("PlayHaven failed for {}: {}", placement, error);
                report(placement, PlacementManager.Status.FAILED);
            }

            @Override
            public void onShown(String placement) {
                // Status is reported before the game callback, here and on dismissal.
                report(placement, PlacementManager.Status.SHOWN);
                if (callbacks != null) {
                    callbacks.onContentShown(placement);
                }
            }

            @Override
            public void onClicked(String placement) {
                report(placement, PlacementManager.Status.CLICKED);
            }

            @Override
            public void onDismissed(String placement) {
                report(placement, PlacementManager.Status.DISMISSED);
                if (callbacks != null) {
                    callbacks.onContentDismissed(placement);
                }
            }

            // statusListener is used without a null check, unlike callbacks, so it must be
            // supplied.
            private void report(String placement, PlacementManager.Status status) {
                statusListener.onPlacementStatusChanged(new PlacementManager.StatusChange(placement, status));
            }
        });
    }

    /**
     * Forwards at once; the outcome arrives later through the content listener.
     */
    public void preload(String placement) {
        PlayHaven.preload(placement);
    }

    public void show(String placement) {
        PlayHaven.show(placement);
    }
}
