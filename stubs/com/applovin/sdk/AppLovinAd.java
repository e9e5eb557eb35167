/*
 * Stand-in for the AppLovin SDK: the AppLovinAd interface.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
