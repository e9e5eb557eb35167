/*
 * Stand-in for the Kontagent analytics SDK: prints one line for each call.
 */
package com.kontagent;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each call only prints its arguments and does nothing more, where the real SDK queues and sends
 * analytics messages.
 */
public final class Kontagent {

    private Kontagent() {
    }

    public static void startSession(String apiKey, Context context, String mode) {
        System.out.println("Kontagent.startSession(" + apiKey + ", " + mode + ")");
    }

    public static void stopSession() {
        System.out.println("Kontagent.stopSession()");
    }

    public static void enableDebug() {
        System.out.println("Kontagent.enableDebug()");
    }

    public static void disableDebug() {
        System.out.println("Kontagent.disableDebug()");
    }

    public static void customEvent(String name, Map<String, String> params) {
        System.out.println("Kontagent.customEvent(" + name + ", " + new TreeMap<String, String>(params) + ")");
    }

    public static void revenueTracking(int value, Map<String, String> params) {
        System.out.println("Kontagent.revenueTracking(" + value + ", " + new TreeMap<String, String>(params) + ")");
    }

    public static void sendDeviceInformation(Map<String, String> params) {
        System.out.println("Kontagent.sendDeviceInformation(" + params + ")");
    }
}
