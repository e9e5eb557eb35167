/*
 * Stand-in for the SponsorPay SDK: the coins earned since the last request.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {

    private final double deltaOfCoins;
    private final String latestTransactionId;

    public SPCurrencyServerSuccessfulResponse(double deltaOfCoins, String latestTransactionId) {
        this.deltaOfCoins = deltaOfCoins;
        this.latestTransactionId = latestTransactionId;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }

    public String getLatestTransactionId() {
        return latestTransactionId;
    }
}
