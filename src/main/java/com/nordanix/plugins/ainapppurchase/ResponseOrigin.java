/*
 * Where a purchase response came from; PURCHASE_REQUEST is its only value.
 */
package com.nordanix.plugins.ainapppurchase;

public enum ResponseOrigin {
    PURCHASE_REQUEST
}
