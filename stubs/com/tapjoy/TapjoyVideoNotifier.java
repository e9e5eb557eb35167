/*
 * Stand-in for the Tapjoy SDK: the TapjoyVideoNotifier interface.
 */
package com.tapjoy;

public interface TapjoyVideoNotifier {
    void videoStart();
    void videoError(int statusCode);
    void videoComplete();
}
