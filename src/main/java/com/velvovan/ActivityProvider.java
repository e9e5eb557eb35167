package com.velvovan;

import android.app.Activity;

/**
 * Supplies the activity on demand, so callers always get whichever one is current.
 */
public interface ActivityProvider {

    /**
     * Returns the game's current activity.
     */
    Activity getActivity();
}
