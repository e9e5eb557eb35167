/*
 * Stand-in for the SponsorPay SDK's logger switch.
 */
package com.sponsorpay.utils;

public final class SponsorPayLogger {

    private SponsorPayLogger() {
    }

    public static boolean enableLogging(boolean enable) {
        return enable;
    }
}
