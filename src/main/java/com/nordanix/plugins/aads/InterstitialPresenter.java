/*
 * Single entry point for asking one network to show an interstitial placement.
 */
package com.nordanix.plugins.aads;

public interface InterstitialPresenter {

    void show(String placement);
}
