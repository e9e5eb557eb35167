/*
 * Stand-in for the AppLovin SDK: the AppLovinAdLoadListener interface.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);
    void failedToReceiveAd(int errorCode);
}
