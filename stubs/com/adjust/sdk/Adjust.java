/*
 * Stand-in for the Adjust SDK (an attribution service): prints each event it tracks.
 */
package com.adjust.sdk;

public final class Adjust {

    private static AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        System.out.println("Adjust.onCreate(" + adjustConfig.appToken + ", " + adjustConfig.environment + ", "
                + adjustConfig.logLevel + ")");
    }

    /**
     * Throws before onCreate is called, where the Adjust SDK only logs an error.
     */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            throw new IllegalStateException("Adjust.onCreate was not called");
        }
        System.out.println("Adjust.trackEvent(" + event.token + ", " + event.revenue + " " + event.currency + ")");
    }

    public static void onPause() {
        System.out.println("Adjust.onPause()");
    }

    public static void onResume() {
        System.out.println("Adjust.onResume()");
    }
}
