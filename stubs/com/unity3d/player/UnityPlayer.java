/*
 * Stand-in for the Unity engine's UnityPlayer: holds the current activity and prints each message
 * that the plug-ins send to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints; Unity calls the method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
