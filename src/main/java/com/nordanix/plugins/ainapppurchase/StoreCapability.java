/*
 * Store features that a caller can query through AInAppPurchase.isSupported.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability {
    SUBSCRIPTIONS, QUERY_STORE_ITEMS, USER_CAN_CHOOSE_AMOUNT
}
