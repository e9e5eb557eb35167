/*
 * Stand-in for the SponsorPay offer wall screen: finishes at once.
 */
package com.sponsorpay.publisher;

import android.app.Activity;
import android.os.Bundle;

public class OfferWallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows nothing, unlike the SDK's screen, which shows offers.
        finish();
    }
}
