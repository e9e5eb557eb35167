package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

/**
 * The sign-in life cycle of a game service: the subclass hears sign-in success and failure from
 * the helper that holds the API client. Every life-cycle call is safe before onCreate.
 */
public abstract class BaseGameImpl {

    /** The sign-in helper; null until onCreate. */
    public GameHelper mHelper;

    protected boolean mHasSignInFailedAlreadyCalled;

    /**
     * @param clients GameHelper.CLIENT_GAMES and/or GameHelper.CLIENT_PLUS
     */
    protected void onCreate(int clients, Activity activity, boolean debug) {
        // Setup may connect at once, so the subclass can hear onSignInSucceeded or onSignInFailed
        // before onStart.
        mHelper = new GameHelper(activity, clients, debug);
        mHelper.setup(this);
    }

    protected void onStart() {
        if (mHelper != null) {
            mHelper.onStart();
        }
    }

    protected void onStop() {
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    protected void onResume() {
    }

    /**
     * Only disconnects, as onStop does; the helper is kept.
     */
    protected void onDestroy() {
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    /**
     * The activity must forward its results here, or a resolved sign-in never connects.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This and the methods below need onCreate to have run, because they use mHelper without
     * checking for null.
     */
    public void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        mHelper.signOut();
    }

    public void resetSignInCancellations() {
        mHelper.resetSignInCancellations();
    }

    public void setSignInCancelledToMax() {
        mHelper.setSignInCancelledToMax();
    }

    public GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    public GameHelper getGameHelper() {
        return mHelper;
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public abstract void onInvitationReceived(Invitation invitation);

    public abstract void onInvitationRemoved(String invitationId);
}
