/*
 * Stand-in for the Tapjoy SDK: the TapjoyFullScreenAdNotifier interface.
 */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();
    void getFullScreenAdResponseFailed(int error);
}
