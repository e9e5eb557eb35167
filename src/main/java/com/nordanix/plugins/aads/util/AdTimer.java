package com.nordanix.plugins.aads.util;

/**
 * Limits how often a source may show an ad.
 */
public interface AdTimer {

    /**
     * Check before showing, and call onShown only when the show goes ahead.
     */
    boolean canShow(String source);

    void onShown(String source);
}
