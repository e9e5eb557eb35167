/*
 * Converts purchase types: a generic in-app purchase becomes managed or unmanaged, and every other
 * type stays as it is.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

public class MiscUtils {

    private MiscUtils() {
    }

    /**
     * INAPPPURCHASE becomes INAPPPURCHASE_MANAGED or INAPPPURCHASE_UNMANAGED; any other type stays.
     */
    public static InAppPurchaseType adjustType(InAppPurchaseType type, boolean isManaged) {
        // Example: INAPPPURCHASE with isManaged false gives INAPPPURCHASE_UNMANAGED, while
        // SUBSCRIPTION comes back unchanged whatever the flag.
        if (type == InAppPurchaseType.INAPPPURCHASE) {
            return isManaged ? InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
        }
        return type;
    }
}
