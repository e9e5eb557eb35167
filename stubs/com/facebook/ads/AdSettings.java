/*
 * Stand-in for the Facebook Audience Network SDK: the test devices.
 */
package com.facebook.ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdSettings {

    public static final Set<String> testDevices = new CopyOnWriteArraySet<String>();

    private AdSettings() {
    }

    public static void clearTestDevices() {
        testDevices.clear();
    }

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
