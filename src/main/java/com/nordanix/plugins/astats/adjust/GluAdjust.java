/*
 * Tracker hooks: revenue as a double price, named events, pause and resume.
 */
package com.nordanix.plugins.astats.adjust;

public interface GluAdjust {

    void trackRevenueInUsd(double price);

    void logEvent(String eventName);

    void onPause();

    void onResume();
}
