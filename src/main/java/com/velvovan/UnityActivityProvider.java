/*
 * Supplies Unity's current activity to this code and, through getCurrentActivity, to the other
 * interfaces it implements.
 */
package com.velvovan;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.nativebridge.ActivityHost;

/**
 * ActivityProvider backed by Unity's current activity.
 */
public class UnityActivityProvider implements ActivityProvider, ActivityHost, AAdsPlatformEnvironment,
        ASocialPlatformEnvironment {

    @Override
    public Activity getActivity() {
        // Make sure that we're up and running.
        final Activity activity = UnityPlayer.currentActivity;
        // Throws instead of returning null, so callers fail at once when no Unity activity exists.
        if (activity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return activity;
    }

    @Override
    public Activity getCurrentActivity() {
        return this.getActivity();
    }
}
