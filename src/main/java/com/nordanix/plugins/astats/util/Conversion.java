/*
 * Converts money between BigDecimal dollars and int cents.
 */
package com.nordanix.plugins.astats.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Conversion {

    private Conversion() {
    }

    /**
     * Rounds half up to whole cents: 1.99 gives 199, 0.005 gives 1.
     */
    public static int usdToCents(BigDecimal usd) {
        return usd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    /**
     * Cents become the unscaled value with scale 2, so 199 gives 1.99 and -5 gives -0.05.
     */
    public static BigDecimal centsToUsd(int cents) {
        return BigDecimal.valueOf(cents, 2);
    }
}
