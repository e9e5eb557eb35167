/*
 * Immutable record of either a named event or a revenue amount, each with string parameters. It is
 * built only through the two factory methods.
 */
package com.nordanix.plugins.astats.kontagent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An event or a revenue record waiting for the Kontagent session.
 */
public final class KontagentEventData {

    private final String mName;
    private final int mPrice;
    private final Map<String, String> mParams;

    private KontagentEventData(String name, int price, Map<String, String> params) {
        mName = name;
        mPrice = price;
        // Params are copied before wrapping, so later changes to the caller's map do not show
        // here; a null map throws NullPointerException.
        mParams = Collections.unmodifiableMap(new HashMap<String, String>(params));
    }

    public static KontagentEventData createLogEventData(String name, Map<String, String> params) {
        // Log events carry price 0.
        return new KontagentEventData(name, 0, params);
    }

    public static KontagentEventData createRevenueEventData(int price, Map<String, String> params) {
        // Revenue records have a null name.
        return new KontagentEventData(null, price, params);
    }

    public String getName() {
        return mName;
    }

    public int getPrice() {
        return mPrice;
    }

    public Map<String, String> getParams() {
        return mParams;
    }
}
