/*
 * A granted payout: who paid, how much, and of which item.
 */
package com.nordanix.plugins.aads;

public interface Reward {

    String getSource();

    int getAmount();

    String getItem();
}
