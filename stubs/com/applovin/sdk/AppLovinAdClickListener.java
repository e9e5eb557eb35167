/*
 * Stand-in for the AppLovin SDK: the AppLovinAdClickListener interface.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
