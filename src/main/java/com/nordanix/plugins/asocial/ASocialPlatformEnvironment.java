package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * Gives the game's current activity; asked again on every call.
 */
public interface ASocialPlatformEnvironment {

    Activity getCurrentActivity();
}
