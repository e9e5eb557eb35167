/*
 * Stand-in for the Tapjoy SDK: the TapjoyConnectNotifier interface.
 */
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();
    void connectFail();
}
