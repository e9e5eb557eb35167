/*
 * Stand-in for Google+ sharing: the share screen is PlayServicesActivity.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.PlayServicesActivity;

public final class PlusShare {

    public static final String ACTION_SHARE = "com.google.android.apps.plus.SHARE";

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent;

        public Builder(Activity activity) {
            intent = new Intent(ACTION_SHARE).setClass(activity, PlayServicesActivity.class);
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            intent.putExtra("content_url", url);
            return this;
        }

        /**
         * deepLinkId is dropped here. The real builder puts it in the intent along with the call
         * to action.
         */
        public Builder addCallToAction(String label, Uri url, String deepLinkId) {
            intent.putExtra("call_to_action", label).putExtra("call_to_action_url", url);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
