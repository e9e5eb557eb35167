/*
 * Stand-in for the AppLovin SDK: one instance per process, made by initializeSdk.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private static AppLovinSdk instance;

    private AppLovinSdk() {
    }

    public static synchronized void initializeSdk(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
    }

    /** Null until initializeSdk has run. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        return instance;
    }
}
