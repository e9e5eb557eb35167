/*
 * Sets the Helpshift user identifier on the main thread; a null or empty id does nothing, leaving
 * any earlier identifier in place.
 */
package com.velvovan;

import android.text.TextUtils;

import com.helpshift.Helpshift;

class SetUserIdTask implements Runnable {

    final HelpshiftSupport helpshift;
    final String userId;

    SetUserIdTask(HelpshiftSupport helpshift, String userId) {
        this.helpshift = helpshift;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (!TextUtils.isEmpty(this.userId)) {
            Helpshift.setUserIdentifier(this.userId);
        }
    }
}
