/*
 * Asks the SDK for the notification count; run on the main thread, both handlers bind to its
 * looper, and NotificationHandler forwards the reply.
 */
package com.velvovan;

import android.os.Handler;

import com.helpshift.Helpshift;

class QueryNotificationsTask implements Runnable {

    final HelpshiftSupport helpshift;

    QueryNotificationsTask(HelpshiftSupport helpshift) {
        this.helpshift = helpshift;
    }

    @Override
    public void run() {
        Helpshift.getNotificationCount(this.helpshift.new NotificationHandler(), new Handler());
    }
}
