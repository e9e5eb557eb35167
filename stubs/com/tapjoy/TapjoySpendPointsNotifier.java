/*
 * Stand-in for the Tapjoy SDK: the TapjoySpendPointsNotifier interface.
 */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);
    void getSpendPointsResponseFailed(String error);
}
