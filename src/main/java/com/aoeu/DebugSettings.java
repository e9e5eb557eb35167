/*
 * A process-wide switch for debug logging, off until setEnabled(true); AppConfig.TagLog.debug
 * reads it on each call.
 */
package com.aoeu;

/**
 * Whether debug logging is on.
 */
public class DebugSettings {

    private static volatile boolean sEnabled;

    private DebugSettings() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    static boolean isEnabled() {
        return sEnabled;
    }
}
