/*
 * Registers a listener class, by name, with the Unity player's current activity.
 */
package com.nordanix.plugins.aunityinstaller;

import com.aoeu.ClassLoaderUtil;
import com.unity3d.player.UnityPlayer;

public class UnityLauncherActivityHelper {

    private static UnityLauncherActivity getCurrentActivity() {
        // Throws ClassCastException when the current activity is of another type; a null activity
        // passes the cast and fails later when used.
        return (UnityLauncherActivity) UnityPlayer.currentActivity;
    }

    /**
     * Registers the named class as a static listener of the current activity.
     */
    public static void addStaticListener(String className) throws ClassNotFoundException {
        if (className == null) {
            throw new IllegalArgumentException("className == null");
        }
        getCurrentActivity().addStaticListener(className, ClassLoaderUtil.loadClass(className));
    }
}
