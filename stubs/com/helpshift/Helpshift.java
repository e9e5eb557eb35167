/*
 * Stand-in for the Helpshift support-desk SDK: keeps what it is given in memory and prints each
 * call. The desk's count of unread replies is the static field unreadCount, which a test may set
 * as the desk does when it replies.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public final class Helpshift {

    public static int unreadCount;
    public static String apiKey;
    public static String domain;
    public static String appId;
    public static String userIdentifier;
    public static HashMap faqConfig;

    private Helpshift() {
    }

    public static void install(Application application, String apiKey, String domain, String appId) {
        Helpshift.apiKey = apiKey;
        Helpshift.domain = domain;
        Helpshift.appId = appId;
        System.out.println("Helpshift.install(" + apiKey + ", " + domain + ", " + appId + ")");
    }

    public static void clearBreadCrumbs() {
        System.out.println("Helpshift.clearBreadCrumbs()");
    }

    public static void setUserIdentifier(String userIdentifier) {
        Helpshift.userIdentifier = userIdentifier;
        System.out.println("Helpshift.setUserIdentifier(" + userIdentifier + ")");
    }

    public static Integer getNotificationCount() {
        return unreadCount;
    }

    /**
     * Answers at once from unreadCount and never calls failure; Helpshift fetches the count from
     * its servers.
     */
    public static void getNotificationCount(Handler success, Handler failure) {
        final Bundle data = new Bundle();
        data.putInt("value", unreadCount);
        success.sendMessage(Message.obtain(success, 0, data));
    }

    public static void showFAQs(Activity activity, HashMap config) {
        faqConfig = config;
        System.out.println("Helpshift.showFAQs(" + config + ")");
    }
}
