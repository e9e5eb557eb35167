/*
 * Stand-in for the SponsorPay SDK's session start: the credentials token is made from the app id
 * and the user id.
 */
package com.sponsorpay;

import android.app.Activity;

public final class SponsorPay {

    private SponsorPay() {
    }

    public static String start(String appId, String userId, String securityToken, Activity activity) {
        return appId + "/" + userId;
    }
}
