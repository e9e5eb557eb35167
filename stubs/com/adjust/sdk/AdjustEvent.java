/*
 * Stand-in for the Adjust SDK's event.
 */
package com.adjust.sdk;

public class AdjustEvent {

    final String token;
    Double revenue;
    String currency = "";

    public AdjustEvent(String token) {
        this.token = token;
    }

    /**
     * Unchecked here, while Adjust rejects bad revenue or currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
