/*
 * Runs on the main thread to install the Helpshift SDK with the given credentials and set the user
 * identifier when one is non-empty. It then seeds HelpshiftSupport's count with the SDK's current
 * value. Finally it posts an asynchronous query whose reply updates the count again.
 */
package com.velvovan;

import android.text.TextUtils;

import com.helpshift.Helpshift;

class HelpshiftInitTask implements Runnable {

    final String apiKey;
    final String appId;
    final String domain;
    final HelpshiftSupport helpshift;
    final String userId;

    HelpshiftInitTask(HelpshiftSupport helpshift, String apiKey, String domain, String appId, String userId) {
        this.helpshift = helpshift;
        this.apiKey = apiKey;
        this.domain = domain;
        this.appId = appId;
        this.userId = userId;
    }

    @Override
    public void run() {
        Helpshift.install(this.helpshift.platformEnvironment.getActivity().getApplication(), this.apiKey, this.domain, this.appId);
        Helpshift.clearBreadCrumbs();
        if (!TextUtils.isEmpty(this.userId)) {
            Helpshift.setUserIdentifier(this.userId);
        }
        this.helpshift.updateNotificationCount(Helpshift.getNotificationCount());
        this.helpshift.log.debug("Helpshift is initialized");
        this.helpshift.fetchNotificationCount();
    }
}
