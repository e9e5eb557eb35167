/*
 * Translates a placement status change into the one matching call on a MoPub custom event
 * interstitial listener.
 */
package com.nordanix.plugins.aads.mopub;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.astats.util.Common;

class MoPubUtils {

    private MoPubUtils() {
    }

    /**
     * Turns a placement's status change into the matching MoPub listener call, on the main looper.
     */
    static void reportPlacementStatusChange(final PlacementManager.StatusChange statusChange,
                                            final CustomEventInterstitial.CustomEventInterstitialListener listener) {
        // The switch runs later on the UI thread, so both arguments are captured as final.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Each of the five statuses maps to exactly one listener method; a failure is
                // always reported as NO_FILL, whatever the network's reason.
                switch (statusChange.status) {
                    case LOADED:
                        listener.onInterstitialLoaded();
                        break;
                    case FAILED:
                        listener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
                        break;
                    case SHOWN:
                        listener.onInterstitialShown();
                        break;
                    case CLICKED:
                        listener.onInterstitialClicked();
                        break;
                    case DISMISSED:
                        listener.onInterstitialDismissed();
                        break;
                }
            }
        });
    }
}
