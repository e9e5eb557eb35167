package com.nordanix.plugins.ainapppurchase.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An activity without UI that starts an activity for a result on behalf of code that has no
 * activity of its own, hands the result on and finishes. Started with the extra "id" of a
 * registered starter.
 */
public class OnActivityResultHelperActivity extends Activity {

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface ActivityForResultStarter {
        void start(Activity activity);
    }

    private static final class Registration {
        final ActivityForResultStarter starter;
        final Callback callback;

        Registration(ActivityForResultStarter starter, Callback callback) {
            this.starter = starter;
            this.callback = callback;
        }
    }

    /**
     * Static, so a registration lives until an activity with its id takes it.
     */
    private static final Map<String, Registration> sRegistrations = new ConcurrentHashMap<String, Registration>();

    private Registration mRegistration;

    /**
     * The same id replaces an earlier registration.
     */
    public static void register(String id, ActivityForResultStarter starter, Callback callback) {
        sRegistrations.put(id, new Registration(starter, callback));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String id = getIntent().getStringExtra("id");
        // Removed when taken, so a registration is used by at most one activity instance.
        mRegistration = id != null ? sRegistrations.remove(id) : null;
        // A missing or unknown id leaves nothing to start, so the activity closes at once.
        if (mRegistration == null) {
            finish();
        } else if (savedInstanceState == null) {
            mRegistration.starter.start(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRegistration != null) {
            // Handed on for any request code; the activity then finishes, so each instance
            // delivers one result.
            mRegistration.callback.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }
}
