/*
 * Stand-in for the screens of Google Play services (achievements, leaderboards, request inbox,
 * send request, share): finishes at once. The inbox answers with every request in the local
 * player's inbox, as if the player had accepted them all.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayServicesActivity extends Activity {

    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
    public static final String EXTRA_REQUEST_IDS = "requests";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ACTION_INBOX.equals(getIntent().getAction())) {
            synchronized (LocalPlayServices.class) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_REQUEST_IDS,
                        new ArrayList<String>(LocalPlayServices.inbox.keySet())));
            }
        }
        finish();
    }

    /** An intent for one of the screens; the client must be connected. */
    public static Intent intent(GoogleApiClient client, String action) {
        LocalPlayServices.checkConnected(client);
        return new Intent(action).setClass(client.context(), PlayServicesActivity.class);
    }
}
