/*
 * Stand-in for the SponsorPay SDK: the currency server's listener.
 */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {

    void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);

    void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);
}
