/*
 * Kinds of store item; MiscUtils.adjustType splits INAPPPURCHASE into managed or unmanaged.
 */
package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseType {
    INAPPPURCHASE, INAPPPURCHASE_MANAGED, INAPPPURCHASE_UNMANAGED, SUBSCRIPTION, UNKNOWN
}
