/*
 * Stand-in for the SponsorPay SDK's publisher calls. The coins earned are the static balance
 * earnedCoins, which a test may set; each request reports what was earned since the last request
 * with the same credentials token, with a transaction id, on the main looper. The offer wall
 * intent opens OfferWallActivity, which finishes at once.
 */
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.HashMap;
import java.util.Map;

public final class SponsorPayPublisher {

    public static double earnedCoins;

    private static final Map<String, Double> reported = new HashMap<String, Double>();
    private static int transactions;

    private SponsorPayPublisher() {
    }

    public static void requestNewCoins(final String credentialsToken, Context context,
                                       final SPCurrencyServerListener listener, String transactionId,
                                       Map<String, String> customParameters, String currencyName) {
        // Answers from earnedCoins without any network call, unlike the SDK, which asks
        // SponsorPay's currency server for the delta.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (credentialsToken == null) {
                    listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("ERROR_NO_SESSION", "No session started"));
                    return;
                }
                final Double last = reported.get(credentialsToken);
                final double delta = earnedCoins - (last != null ? last : 0);
                reported.put(credentialsToken, earnedCoins);
                listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(delta, "tx-" + (++transactions)));
            }
        });
    }

    public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context, boolean hideTitle,
                                                       String currencyName, HashMap<String, String> customParameters) {
        return new Intent(context, OfferWallActivity.class)
                .putExtra("token", credentialsToken)
                .putExtra("currency", currencyName);
    }
}
