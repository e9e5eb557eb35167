/*
 * Stand-in for the InMobi SDK's set-up call.
 */
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi {

    private InMobi() {
    }

    public static void initialize(Activity activity, String appId) {
        System.out.println("InMobi.initialize(" + appId + ")");
    }
}
