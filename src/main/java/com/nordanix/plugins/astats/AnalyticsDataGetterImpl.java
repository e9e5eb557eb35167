/*
 * Read-only source of device id, game name and environment for Analytics.
 */
package com.nordanix.plugins.astats;

public interface AnalyticsDataGetterImpl {

    String getDeviceId();

    String getGameName();

    String getEnvironment();
}
