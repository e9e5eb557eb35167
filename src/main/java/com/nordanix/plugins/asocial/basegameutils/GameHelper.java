/*
 * Builds the Google API client for the chosen services and signs the player in, calling the
 * BaseGameImpl listener with the outcome. Sign-in on start happens only while the "asocial"
 * preferences have GGS_AutoLogin on and fewer than three recorded cancellations. A sign-in the
 * player asks for may open the failure's resolution screen; that screen's result returns through
 * onActivityResult, which either connects again or records a cancellation and reports failure.
 * setup must run before the other calls, since they use the client and listener it sets.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the API client of the services asked for and signs the player in: automatically on start
 * while the player wants it (the "asocial" preference GGS_AutoLogin) and has not cancelled the
 * sign-in too often, or when the player asks, resolving a failure that has a resolution.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bit flags that can be combined: CLIENT_GAMES | CLIENT_PLUS, that is 3, adds both APIs in
     * setup.
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;

    /**
     * onActivityResult handles only this request code, so other activity results can share the
     * same path.
     */
    static final int RC_RESOLVE = 9001;
    /**
     * Once the stored cancellation count reaches this, automatic sign-in stops until the count is
     * reset.
     */
    static final int MAX_SIGN_IN_CANCELLATIONS = 3;

    private static final String PREFS = "asocial";
    private static final String KEY_AUTO_LOGIN = "GGS_AutoLogin";
    private static final String KEY_CANCELLATIONS = "GGS_SignInCancellations";

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final Activity mActivity;
    private final int mClients;
    private final boolean mDebug;
    private GoogleApiClient mClient;
    private BaseGameImpl mListener;
    /**
     * Only a sign-in the player asked for may open a resolution; cleared on every success and
     * failure.
     */
    private boolean mUserInitiated;
    /**
     * Keeps a second resolution from starting while one is already on screen.
     */
    private boolean mResolving;
    private ArrayList<GameRequest> mRequests;

    public GameHelper(Activity activity, int clients, boolean debug) {
        mActivity = activity;
        mClients = clients;
        mDebug = debug;
    }

    /**
     * Builds the client; since the game sets this up after its activity has started, it signs in
     * at once when automatic sign-in is on.
     */
    public void setup(BaseGameImpl listener) {
        mListener = listener;
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        if ((mClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        if ((mClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
        }
        mClient = builder.build();
        // Calls onStart directly, because the activity's own start has already passed by the time
        // setup runs.
        onStart();
    }

    /** Null before setup. */
    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void onStart() {
        // Connects only when automatic sign-in is on; otherwise the player has to start sign-in.
        if (mClient != null && isAutoSignInOn()) {
            mClient.connect();
        }
    }

    public void onStop() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        // An already connected client reports success at once, without connecting again.
        if (mClient.isConnected()) {
            mListener.onSignInSucceeded();
            return;
        }
        mUserInitiated = true;
        mClient.connect();
    }

    public void signOut() {
        // Does nothing when not connected; signing out needs a connected client, so it runs before
        // disconnect.
        if (mClient.isConnected()) {
            Games.signOut(mClient);
            mClient.disconnect();
        }
    }

    public void reconnectClient() {
        mClient.reconnect();
    }

    /** The game requests the last connection hint carried, or null. */
    public ArrayList<GameRequest> getRequests() {
        return mRequests;
    }

    public void clearRequests() {
        mRequests = null;
    }

    public void resetSignInCancellations() {
        // commit writes the preference at once, so the next isAutoSignInOn sees the new count.
        prefs().edit().putInt(KEY_CANCELLATIONS, 0).commit();
    }

    public void setSignInCancelledToMax() {
        prefs().edit().putInt(KEY_CANCELLATIONS, MAX_SIGN_IN_CANCELLATIONS).commit();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode != RC_RESOLVE) {
            return;
        }
        // Cleared first, so a later failure can open a resolution again.
        mResolving = false;
        if (resultCode == Activity.RESULT_OK) {
            mClient.connect();
        } else {
            // Only a cancel counts toward the limit; other non-OK results fail without counting.
            // Example: the count goes from 2 to 3, and automatic sign-in is off from then on.
            if (resultCode == Activity.RESULT_CANCELED) {
                prefs().edit().putInt(KEY_CANCELLATIONS, prefs().getInt(KEY_CANCELLATIONS, 0) + 1).commit();
            }
            mUserInitiated = false;
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mLog.debug("onConnected({})", connectionHint);
        mUserInitiated = false;
        if ((mClients & CLIENT_GAMES) != 0) {
            // The hint is read for game requests only when the games API was added, and the result
            // replaces any earlier requests.
            mRequests = Games.Requests.getGameRequestsFromBundle(connectionHint);
        }
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mLog.debug("onConnectionSuspended({})", cause);
        // After a suspension it connects again straight away.
        mClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mLog.debug("onConnectionFailed({})", result.getErrorCode());
        // A resolution is tried only for a sign-in the player asked for, when the result has one
        // and none is open; every other case reports failure.
        if (mUserInitiated && result.hasResolution() && !mResolving) {
            try {
                mResolving = true;
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                // The outcome then arrives through onActivityResult with RC_RESOLVE.
                return;
            } catch (IntentSender.SendIntentException e) {
                mResolving = false;
                mLog.warn("Failed to resolve the sign-in", e);
            }
        }
        mUserInitiated = false;
        mListener.onSignInFailed();
    }

    private boolean isAutoSignInOn() {
        // Both values default when missing, so automatic sign-in stays off until GGS_AutoLogin is
        // set to true.
        return prefs().getBoolean(KEY_AUTO_LOGIN, false)
                && prefs().getInt(KEY_CANCELLATIONS, 0) < MAX_SIGN_IN_CANCELLATIONS;
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
