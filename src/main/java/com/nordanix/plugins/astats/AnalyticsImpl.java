/*
 * Contract for each analytics back end. Analytics calls every method on each registered back end
 * with the arguments it received or built.
 */
package com.nordanix.plugins.astats;

import java.math.BigDecimal;
import java.util.Map;

/**
 * One analytics back end.
 */
public interface AnalyticsImpl {

    void startSession(boolean appStart);

    void stopSession();

    void logEvent(String name, String st1, String st2, String st3, Integer value, Integer level,
            Map<String, ? extends Object> data);

    void trackRevenueInUsd(BigDecimal usd, String st1, String st2, String st3, Map<String, ? extends Object> data);
}
