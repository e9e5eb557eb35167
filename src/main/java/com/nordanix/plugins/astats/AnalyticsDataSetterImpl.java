/*
 * Extra interface a back end implements to receive Analytics.setUserId.
 */
package com.nordanix.plugins.astats;

public interface AnalyticsDataSetterImpl {

    void setUserId(String userId);
}
