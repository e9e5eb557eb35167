/*
 * Stand-in for the SponsorPay SDK's advertiser reports: prints each one.
 */
package com.sponsorpay.advertiser;

public final class SponsorPayAdvertiser {

    private SponsorPayAdvertiser() {
    }

    public static void reportActionCompletion(String actionId) {
        System.out.println("SponsorPayAdvertiser.reportActionCompletion(" + actionId + ")");
    }
}
