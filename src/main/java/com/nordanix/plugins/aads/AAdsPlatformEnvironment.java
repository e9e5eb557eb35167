package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * Gives the game's current activity; asked again on every call.
 */
public interface AAdsPlatformEnvironment {

    /**
     * Presenters call this at show time rather than keeping the result.
     */
    Activity getCurrentActivity();
}
