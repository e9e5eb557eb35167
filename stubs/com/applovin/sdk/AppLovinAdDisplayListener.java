/*
 * Stand-in for the AppLovin SDK: the AppLovinAdDisplayListener interface.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
