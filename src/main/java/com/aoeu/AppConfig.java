package com.aoeu;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher's settings: the build config values in the raw resource "properties" and the
 * debug switches.
 */
public class AppConfig {

    /**
     * Logs with a tag; debug lines only while DebugSettings is on.
     */
    public static class TagLog {

        /**
         * Debug lines depend on DebugSettings at the moment of each call. Warnings and errors are
         * always logged.
         */
        public void debug(String tag, String message) {
            if (DebugSettings.isEnabled()) {
                Log.d(tag, message);
            }
        }

        public void warn(String tag, String message) {
            Log.w(tag, message);
        }

        public void error(String tag, String message) {
            Log.e(tag, message);
        }

        public void errorWithException(String tag, String message, Throwable e) {
            Log.e(tag, message, e);
        }
    }

    public static boolean developmentBuild;
    public static boolean debugEnabled;
    public static final TagLog log = new TagLog();

    private static Properties sBuildConfig;

    private AppConfig() {
    }

    /**
     * The value of the key in the raw resource "properties", read once; null when either is
     * missing.
     */
    public static synchronized String getBuildConfigValue(Context context, String key) {
        if (sBuildConfig == null) {
            final Properties properties = new Properties();
            // getIdentifier returns 0 when there is no raw resource named "properties".
            final int id = context.getResources().getIdentifier("properties", "raw", context.getPackageName());
            if (id != 0) {
                try {
                    final InputStream in = context.getResources().openRawResource(id);
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    log.errorWithException("AppConfig", "Failed to read the build config", e);
                }
            }
            // This is stored even when empty or only partly loaded, so a missing resource or a
            // failed read is never retried in this process. Every key then reads as null.
            sBuildConfig = properties;
        }
        return sBuildConfig.getProperty(key);
    }
}
