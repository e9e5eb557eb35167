/*
 * Stand-in for the SponsorPay SDK's toast switch.
 */
package com.sponsorpay.publisher.currency;

public final class SPVirtualCurrencyConnector {

    private SPVirtualCurrencyConnector() {
    }

    /**
     * Ignored here; the SDK toggles its earned-currency toast.
     */
    public static void shouldShowToastNotification(boolean show) {
    }
}
