/*
 * Exception that carries a rejected receipt so handlers can read which purchase failed.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * A receipt whose signature does not check out.
 */
public class ReceiptRejectedException extends Exception {

    private final Receipt mReceipt;

    public ReceiptRejectedException(Receipt receipt) {
        // The message embeds the receipt's toString, which shows the sku, token and type.
        super("Receipt rejected: " + receipt);
        mReceipt = receipt;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
