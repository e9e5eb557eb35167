/*
 * Passes show requests straight to the PlayHavenGlu facade, whose timer may still refuse them.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;

/**
 * Shows interstitials through PlayHaven.
 */
public class PlayHavenInterstitialPresenter implements InterstitialPresenter {

    @Override
    public void show(String placement) {
        PlayHavenGlu.show(placement);
    }
}
