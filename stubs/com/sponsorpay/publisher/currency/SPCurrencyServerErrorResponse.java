/*
 * Stand-in for the SponsorPay SDK: the currency server's error.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {

    private final String errorCode;
    private final String errorMessage;

    public SPCurrencyServerErrorResponse(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
