/*
 * Stand-in for the Tapjoy SDK: the TapjoyNotifier interface.
 */
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);
    void getUpdatePointsFailed(String error);
}
