/*
 * Connects the game's listener to the video ads manager. init logs all its arguments but uses only
 * the manager and the callbacks, registering the callbacks so they hear every event and reward the
 * manager reports.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game's side of the video ads: its callbacks hear every video event and reward.
 */
public class VideoAds {

    /**
     * A separate name for the game's listener type; it adds no methods of its own.
     */
    public interface Callbacks extends VideoAdsManager.Callbacks {
    }

    private static final Logger sLog = LoggerFactory.getLogger(VideoAds.class);

    /**
     * The private constructor means VideoAds is used only through its static init.
     */
    private VideoAds() {
    }

    public static void init(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, boolean debug,
                            VideoAdsManager manager, List<OfferWallData> offerWalls, String currencyIconMedium,
                            String currencyIconSmall) {
        sLog.trace("init({}, {}, {}, {}, {}, {}, {})", platformEnvironment, callbacks, debug, manager, offerWalls,
                currencyIconMedium, currencyIconSmall);
        // Each init call adds the callbacks once more and nothing removes them here, so the
        // manager keeps them until removeCallbacks is called.
        manager.addCallbacks(callbacks);
    }
}
