/*
 * Immutable Reward value; AdColonyManager builds one for each granted reward and uses the
 * placement's currency as the item.
 */
package com.nordanix.plugins.aads;

public final class SimpleReward implements Reward {

    private final String mSource;
    private final int mAmount;
    private final String mItem;

    public SimpleReward(String source, int amount, String item) {
        mSource = source;
        mAmount = amount;
        mItem = item;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String getItem() {
        return mItem;
    }

    @Override
    public String toString() {
        // Meant for logs; a null field prints as "null".
        return "SimpleReward{source=" + mSource + ", amount=" + mAmount + ", item=" + mItem + "}";
    }
}
