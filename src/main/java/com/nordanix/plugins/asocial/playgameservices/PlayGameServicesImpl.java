/*
 * Connects a game to Google Play Games services on Android. It signs in through the base game
 * helper, loads leaderboard scores and achievements, sends and receives gifts and wishes, lists
 * connected Google+ people and opens Google+ share intents. Most API calls are asynchronous: a
 * result callback caches the data in maps or lists, then notifies mCallbacksHandler, and the game
 * reads the cache through getters keyed by index or request id. setPlatformEnvironmentAndCallbacks
 * must run before Init, and Init before the other calls, because Init uses the environment and
 * creates the maps, friend list and semaphore. Achievement updates wait in a queue until a load
 * completes, and gift or wish requests move between inbox maps and a pending-accepted map as the
 * game processes them.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.Toast;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.Achievement;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.request.Requests.LoadRequestsResult;
import com.google.android.gms.games.request.Requests.UpdateRequestsResult;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends BaseGameImpl, which supplies mHelper, the sign-in flow and the lifecycle hooks that this
 * class overrides or calls through super.
 */
public class PlayGameServicesImpl extends BaseGameImpl {
    
    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl");
    
    /**
     * Static, so every instance shares one environment and one callback handler. Every method that
     * touches the current activity or reports a result depends on these being set first.
     */
    protected static ASocialPlatformEnvironment mPlatformEnvironment;
    protected static PlayGameServicesCallbacks mCallbacksHandler;
    
    /**
     * Set when the gift inbox screen is opened and cleared by the next onActivityResult that
     * reaches the end of its switch, which then reloads the inbox with queryRequest.
     */
    private static boolean mGiftingInboxOpened = false;
    
    /**
     * Set by onActivityResult when Play Games reports that a reconnect is required. SignIn reads
     * it to reconnect the existing client instead of starting a new sign-in, and clears it
     * afterwards.
     */
    private boolean mRequiredReconnect = false;
    
    /**
     * Becomes true after the first successful achievement load and never goes back to false. Until
     * then, queued achievement updates are held rather than applied.
     */
    private boolean mAchievementsLoaded;

    /**
     * Gifts and wishes received from other players, keyed by request id. The request listener adds
     * to them, the inbox-load callback rebuilds them, and acceptPendingRequest removes entries
     * whose acceptance succeeded.
     */
    HashMap<String, GameRequest> mGiftsFromInbox;
    HashMap<String, GameRequest> mWishesFromInbox;
    /**
     * Requests the player accepted in the inbox screen, or that the helper held at sign-in. They
     * stay here until acceptPendingRequest confirms them. The map is created lazily by
     * updatePendingAcceptedRequest.
     */
    HashMap<String, GameRequest> mPendingAcceptedRequest;

    private PersonBuffer mPersonBuffer;
    /**
     * Maps the text of a leaderboard string resource back to the resource name the game passed in.
     * This lets a score result, which carries only the Play Games id, be reported under the
     * caller's name.
     */
    private HashMap<String, String> mRequestedLeaderboardIDs;
    /**
     * Retrieved score rows, keyed by the Play Games leaderboard id. Each new result for a
     * leaderboard replaces its list.
     */
    private HashMap<String, ArrayList<RetrievedLeaderboard>> mLeaderBoardsMap;
    
    /**
     * Reset to false on every successful sign-in.
     */
    public boolean hasDisplayedWarning = false;
    
    
    /**
     * Must be called before Init. Init and nearly every other method read mPlatformEnvironment
     * without a null check.
     */
    public static void setPlatformEnvironmentAndCallbacks(
            ASocialPlatformEnvironment platformEnvironment,
            PlayGameServicesCallbacks callbacks) {
        mPlatformEnvironment = platformEnvironment;
        mCallbacksHandler = callbacks;
    }
    
    /**
     * Static guard: only the first Init call of the process does any setup. A later Init, even on
     * a different object, returns without creating that object's maps.
     */
    private static PlayGameServicesImpl instance = null;

    /**
     * Sets up the shared state and starts the base helper with the given client flags. It keeps
     * the screen on and prepares a non-cancelable spinner dialog on the current activity.
     */
    public void Init(int clientsToUse) {
        mLog.trace("Init({})", clientsToUse);
        
        if (instance == null) {
            mPlatformEnvironment.getCurrentActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            progressDialog = new ProgressDialog(mPlatformEnvironment.getCurrentActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            instance = this;
            mFriendsList = new ArrayList<Person>();
            mRequestedLeaderboardIDs = new HashMap<String, String>();
            mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard>>();
            mLoadAchievementsSemaphore = new Semaphore(1);
            // Runs after the maps, friend list and semaphore exist. Any callback it leads to, such
            // as onSignInSucceeded calling LoadAchievements, can therefore find them.
            super.onCreate(clientsToUse, mPlatformEnvironment.getCurrentActivity(), ASocial.DEBUG);
        }
    }
    
    @Override
    public void onInvitationReceived(Invitation invitation) {
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }
    
    /**
     * Requests the top scores of a leaderboard named by its string resource. The final true
     * argument asks for fresh data rather than a cached copy. The rows arrive in
     * onLeaderboardScoresLoadedCallBack, which stores them and notifies the handler.
     */
    public void LoadTopScores(String leaderboardid,
                              int span,
                              int leaderboardCollection,
                              int maxResults) {
        mLog.trace("LoadTopScores({}, {}, {}, {})", leaderboardid, span, leaderboardCollection, maxResults);
        // Records resource text to resource name before the request. For example, if resource
        // lb_main holds the text X, the map gets X to lb_main, and the result for X is later
        // reported as lb_main.
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardid), leaderboardid);
        String resolvedId = GetResourceIDFromStringID(leaderboardid);
        PendingResult<LoadScoresResult> result = Games.Leaderboards.loadTopScores(mHelper.getApiClient(),
                resolvedId,
                span,
                leaderboardCollection,
                maxResults,
                true);
        result.setResultCallback(onLeaderboardScoresLoadedCallBack);
    }

    /**
     * Same flow as LoadTopScores, but the rows are centered on the current player's rank instead
     * of starting at the top.
     */
    public void PlayerCenteredScores(String leaderboardid,
                                     int span,
                                     int leaderboardCollection,
                                     int maxResults) {
        mLog.trace("PlayerCenteredScores({}, {}, {}, {})", leaderboardid, span, leaderboardCollection, maxResults);
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardid), leaderboardid);
        String resolvedId = GetResourceIDFromStringID(leaderboardid);
        PendingResult<LoadScoresResult> result = Games.Leaderboards.loadPlayerCenteredScores(mHelper
                .getApiClient(),
                resolvedId,
                span,
                leaderboardCollection,
                maxResults,
                true);
        result.setResultCallback(onLeaderboardScoresLoadedCallBack);
    }
    
    /**
     * Reports the current player's raw score through onPlayerLeaderboardScoreRetrieved. The result
     * is not cached, and the leaderboard is reported under the name the caller passed, not the
     * resolved id.
     */
    public void LoadPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        mLog.trace("LoadPlayerLeaderboardScore({}, {}, {})", leaderboardId, span, leaderboardCollection);
        Games.Leaderboards
                .loadCurrentPlayerLeaderboardScore(mHelper.getApiClient(),
                        GetResourceIDFromStringID(leaderboardId),
                        span,
                        leaderboardCollection).setResultCallback(
                new ResultCallback<LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(final LoadPlayerScoreResult loadPlayerScoreResult) {
                        // Stays 0 when the result is null, when its status is not STATUS_OK, or
                        // when the player has no score. A failure and a zero score therefore look
                        // the same to the handler.
                        long score = 0L;
                        if (loadPlayerScoreResult != null && loadPlayerScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            LeaderboardScore playerScore = loadPlayerScoreResult.getScore();
                            if (playerScore != null) {
                                score = playerScore.getRawScore();
                            }
                        }
                        mCallbacksHandler.onPlayerLeaderboardScoreRetrieved(leaderboardId, score);
                    }
                });
    }
    
    /**
     * Looks up the rows under the resolved resource text. This matches the key the score callback
     * stores only when that text equals the Play Games leaderboard id. Returns 0 before any result
     * has arrived.
     */
    public int GetCountForRetrievedLeaderboards(String leaderboardID) {
        mLog.trace("GetCountForRetrievedLeaderboards({})", leaderboardID);
        String resolvedId = GetResourceIDFromStringID(leaderboardID);
        ArrayList<RetrievedLeaderboard> list = mLeaderBoardsMap.get(resolvedId);
        return list != null ? list.size() : 0;
    }
    
    /**
     * Joins seven fields of one stored row with a pipe separator: the resource name, display name,
     * sort order, score, rank, player display name and player id, with no trailing pipe. Returns
     * an empty string when nothing is stored for the leaderboard. index must be below
     * GetCountForRetrievedLeaderboards.
     */
    public String GetLeaderboardInfoForIndex(String leaderboardID, int index) {
        mLog.trace("GetLeaderboardInfoForIndex({}, {})", leaderboardID, index);
        String leaderboardInfo = "";
        String resolvedId = GetResourceIDFromStringID(leaderboardID);
        ArrayList<RetrievedLeaderboard> list = mLeaderBoardsMap.get(resolvedId);
        if (list != null) {
            RetrievedLeaderboard rlb = list.get(index);
            
            leaderboardInfo = rlb.leaderboardId + "|";
            leaderboardInfo += rlb.leaderboardDisplayName + "|";
            leaderboardInfo += rlb.leaderboardSortOrder + "|";
            leaderboardInfo += rlb.leaderboardScore + "|";
            leaderboardInfo += rlb.leaderboardRank + "|";
            leaderboardInfo += rlb.playerDisplayName + "|";
            leaderboardInfo += rlb.playerId;
        }
        return leaderboardInfo;
    }
    
    /**
     * Opens the Google+ share dialog with the message as plain text and the URL as the linked
     * content. Request code 0 matches no case in onActivityResult's switch.
     */
    public void ShareAPost(String message, String webUrl) {
        mLog.trace("ShareAPost({}, {})", message, webUrl);
        Intent shareIntent =
                new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
                    .setType("text/plain")
                    .setText(message)
                    .setContentUrl(Uri.parse(webUrl))
                    .getIntent();
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
    }
    
    /**
     * Like ShareAPost, but adds an install-app call to action whose deep link and target both use
     * marketUrl.
     */
    public void InviteToInstallApp(String message, String marketUrl, String webUrl) {
        mLog.trace("InviteToInstallApp({}, {}, {})", message, marketUrl, webUrl);
        Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
                            .addCallToAction("INSTALL_APP", Uri.parse(marketUrl), marketUrl)
                            .setContentUrl(Uri.parse(webUrl))
                            .setText(message)
                            .getIntent();
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
    }

    /**
     * Resolves a string resource by name in the app's package and returns its text, which is the
     * id the Games API expects. An unknown name gives identifier 0, so the method logs an error
     * and returns an empty string.
     */
    public String GetResourceIDFromStringID(String stringID) {
        String value = "";
        int rID = mPlatformEnvironment.getCurrentActivity()
                .getResources().getIdentifier(
                        stringID, "string",
                        mPlatformEnvironment.getCurrentActivity().getPackageName());
        if (rID == 0) {
            mLog.error("Unable to find resourceID for stringID = " + stringID
                    + " Will not be updating this achievement at this point.");
        } else {
            value = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID);
        }

        return value;
    }
    
    /**
     * Reverse lookup filled by LoadTopScores and PlayerCenteredScores. Returns null for text that
     * neither method has recorded.
     */
    public String GetResourceNameFromResourceTxt(String resName) {
        return mRequestedLeaderboardIDs.get(resName);
    }
    
    /**
     * Reads the signed-in player through the helper's client.
     */
    public String GetDisplayName() {
        mLog.trace("GetDisplayName()");
        return Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName();
    }
    
    public String GetCurrentPlayerID() {
        mLog.trace("GetCurrentPlayerID()");
        return Games.Players.getCurrentPlayerId(mHelper.getApiClient());
    }
    
    /**
     * After a reconnect-required result, the saved client is reconnected once and the flag is
     * cleared. Otherwise the normal user-initiated sign-in flow starts.
     */
    public void SignIn() {
        mLog.trace("SignIn()");
        if (mRequiredReconnect) {
            mLog.debug("PlayGameServicesImpl.SignIn() reconnecting...");
            super.resetSignInCancellations();
            mHelper.reconnectClient();
            mRequiredReconnect = false;
        } else {
            beginUserInitiatedSignIn();
        }
    }
    
    /**
     * A reconnect-required result is handled here instead of being passed to the base class. Every
     * other result goes to the base class first, and then the request-code switch runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, intent);

        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            // The next SignIn() call reconnects the client instead of starting a new sign-in.
            mCallbacksHandler.onDisconnectedFromPGS();
            mRequiredReconnect = true;
            // Both calls run before the switch, so a reconnect-required result with a request code
            // of 10003 or 10004 still reaches the toast check and the early return.
            super.setSignInCancelledToMax();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Request codes 10003 and 10004 return before the inbox-refresh check. Code 10002 and any
        // other code, such as 9002 from the achievement and leaderboard screens, fall through to
        // it.
        switch (requestCode) {
            case 10002: // gifting inbox
                if (resultCode != Activity.RESULT_OK || intent == null) {
                    mLog.debug("Failed to process inbox result: resultCode = " + resultCode + ", data = " + (intent == null ? "null" : "valid"));
                } else {
                    ArrayList<GameRequest> gameReqList = Games.Requests.getGameRequestsFromInboxResponse(intent);
                    // Requests accepted in the inbox screen join the pending-accepted map. The
                    // game must still confirm each one with acceptPendingRequest.
                    updatePendingAcceptedRequest(gameReqList);
                }
                break;
            case 10003: // gift sending
                if (resultCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED) {
                    Toast.makeText(mPlatformEnvironment.getCurrentActivity(), "FAILED TO SEND GIFT!", Toast.LENGTH_LONG).show();
                }
                return;
            case 10004: // wish sending
                if (resultCode == GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED) {
                    Toast.makeText(mPlatformEnvironment.getCurrentActivity(), "FAILED TO SEND REQUEST!", Toast.LENGTH_LONG).show();
                }
                return;
        }

        // viewGiftingInbox sets this flag when the inbox opens. The first result that reaches this
        // point, normally the inbox's own, triggers one reload of the inbound requests.
        if (mGiftingInboxOpened) {
            mGiftingInboxOpened = false;
            queryRequest();
        }
    }
    
    /**
     * Opens the Play Games request inbox with code 10002. startActivityForResult returns before
     * the screen finishes, so the flag is already set when the result arrives.
     */
    public void viewGiftingInbox()
    {
        mLog.trace("viewGiftingInbox()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                Games.Requests.getInboxIntent(getApiClient()),
                10002);
        mGiftingInboxOpened = true;
    }
    
    /**
     * Sends a gift or a wish whose payload is a String array, encoded with Java serialization. The
     * icon is a drawable looked up by name in the app's package. byteArrayToStringArray reverses
     * the encoding on the receiving side.
     */
    public void sendGiftingRequest(final int type,
                                   final String description,
                                   final String iconFileName,
                                   final String[] payload,
                                   int lifeTime)
    {
        mLog.trace("sendGiftingRequest({}, {}, {}, {}, {})", type, description, iconFileName, payload, lifeTime);
        Bitmap icon = null;
        try
        {
            icon = BitmapFactory.decodeResource(
                    mPlatformEnvironment.getCurrentActivity().getResources(),
                    mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(iconFileName,
                            "drawable",
                            mPlatformEnvironment.getCurrentActivity().getPackageName()));
        }
        catch (Exception wtf)
        {
            // A decoding exception becomes an unchecked IllegalStateException, so the caller sees
            // the failure instead of a request without an icon.
            throw new IllegalStateException("Error decoding gifting image!!! Error:" + wtf.toString());
        }
        
        int intentCode;
        switch (type) {
            case GameRequest.TYPE_GIFT:
                intentCode = 10003; break;
            case GameRequest.TYPE_WISH:
                intentCode = 10004; break;
            // A type that is neither TYPE_GIFT nor TYPE_WISH returns silently: nothing is sent and
            // nothing is reported.
            default: return;
        }
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try
        {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // The whole array is written as one object. The receiver's class filter accepts only
            // this String array class.
            objectOutputStream.writeObject(payload);                
            objectOutputStream.flush();
            objectOutputStream.close();
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-1");
            
            final Intent intent = Games.Requests.getSendIntent(mHelper.getApiClient(),
                    type,
                    byteArrayOutputStream.toByteArray(),
                    lifeTime,
                    icon,
                    description);
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-2");
            final int requestCode = intentCode;
            // The send screen is started on the UI thread, so this method can be called from
            // another thread. The intent and request code are captured as final locals for the
            // Runnable.
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, requestCode);
                }
            });
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-3");
        }
        catch (IOException wtf)
        {
            mLog.error("PlayGameServicesImpl.sendGiftingRequest() - "+
                    "I/O error converting payload string[] to byte[], error:" +
                    wtf.toString());
        }
    }

    
    /**
     * Accepts one request on the server. The callback checks every id in the result, not just
     * requestId, because the loop variable shadows the parameter. Each id that succeeded and is
     * still pending is removed from the pending map and from whichever inbox map holds it, and the
     * matching handler method fires so the game can refresh its counts.
     */
    public void acceptPendingRequest(String requestId) {
        mLog.trace("acceptPendingRequest({})", requestId);
        PendingResult<UpdateRequestsResult> result =
                Games.Requests.acceptRequest(mHelper.getApiClient(), requestId);
        result.setResultCallback(new ResultCallback<UpdateRequestsResult>() {
            @Override
            public void onResult(final UpdateRequestsResult updateRequestsResult) {
                for (String requestId : updateRequestsResult.getRequestIds()) {
                    // outcome 0: request updated successfully
                    if (mPendingAcceptedRequest.containsKey(requestId) &&
                            updateRequestsResult.getRequestOutcome(requestId) == 0) {
                        mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + requestId + " from mPendingAcceptedRequest");
                        mPendingAcceptedRequest.remove(requestId);
                        if (mGiftsFromInbox.containsKey(requestId)) {
                            mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + requestId + " from mGiftsFromInbox");
                            mGiftsFromInbox.remove(requestId);
                            mCallbacksHandler.onNewGiftsReceived();
                        }
                        if (mWishesFromInbox.containsKey(requestId)) {
                            mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + requestId + " from mWishesFromInbox");
                            mWishesFromInbox.remove(requestId);
                            mCallbacksHandler.onNewWishesReceived();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Returns the pending request ids in HashMap iteration order, which has no defined order.
     * Before any request has been added it returns an empty array. The ids are the keys the
     * getters below expect.
     */
    public String[] getPendingAcceptedRequestIds()
    {
        mLog.trace("getPendingAcceptedRequestIds()");
        String[] rIdKeys;
        if (mPendingAcceptedRequest == null)
        {
            rIdKeys = new String[]{};
        }
        else
        {
            // copyOf with String[].class turns the Object[] from toArray into a String[] of the
            // same length.
            rIdKeys = Arrays.copyOf(
                mPendingAcceptedRequest.keySet().toArray(),
                mPendingAcceptedRequest.keySet().size(),
                String[].class);
        }
        return rIdKeys;
    }
    
    /**
     * This getter and the ones after it read one field of a pending request. rId must be a key
     * returned by getPendingAcceptedRequestIds, because a missing key makes get return null and
     * the next call throws.
     */
    public boolean getPendingAcceptedRequestisConsumedForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestisConsumedForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).isConsumed("");
    }
    
    public int getPendingAcceptedRequestTypeForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestTypeForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getType();
    }
    
    public String getPendingAcceptedRequestRequestIdForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestRequestIdForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getRequestId();
    }
    
    /**
     * Decodes the sender's serialized String array. Returns an empty array when the request has no
     * data, and null when decoding fails.
     */
    public String[] getPendingAcceptedRequestPayloadForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestPayloadForIndex({})", rId);
        final byte[] payloadBlob = mPendingAcceptedRequest.get(rId).getData();
        return byteArrayToStringArray(payloadBlob);
    }
    
    public String getPendingAcceptedRequestSenderDisplayNameForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestSenderDisplayNameForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getSender().getDisplayName();
    }
    
    public String getPendingAcceptedRequestSenderPlayerIdForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestSenderPlayerIdForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getSender().getPlayerId();
    }
    
    public long getPendingAcceptedRequestCreationTimestampForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestCreationTimestampForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getCreationTimestamp();
    }
    
    public long getPendingAcceptedRequestExpirationTimestampForIndex(String rId)
    {
        mLog.trace("getPendingAcceptedRequestExpirationTimestampForIndex({})", rId);
        return mPendingAcceptedRequest.get(rId).getExpirationTimestamp();
    }
    
    /**
     * Same pattern as getPendingAcceptedRequestIds, applied to the gifts map. The gift getters
     * below require a key returned by this method.
     */
    public String[] getNewGiftRequestIds()
    {
        mLog.trace("getNewGiftRequestIds()");
        String[] rIdKeys;
        if (mGiftsFromInbox == null)
        {
            rIdKeys = new String[]{};
        }
        else
        {
            rIdKeys = Arrays.copyOf(
                mGiftsFromInbox.keySet().toArray(),
                mGiftsFromInbox.keySet().size(),
                String[].class);
        }
        return rIdKeys;
    }
    
    public boolean getNewGiftisConsumedForRequestID(String rId)
    {
        mLog.trace("getNewGiftisConsumedForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).isConsumed("");
    }
    
    public int getNewGiftTypeForRequestID(String rId)
    {
        mLog.trace("getNewGiftTypeForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getType();
    }
    
    public String getNewGiftRequestRequestIdForRequestID(String rId)
    {
        mLog.trace("getNewGiftRequestRequestIdForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getRequestId();
    }
    
    public String[] getNewGiftRequestPayloadForRequestID(String rId)
    {
        mLog.trace("getNewGiftRequestPayloadForRequestID({})", rId);
        final byte[] payloadBlob = mGiftsFromInbox.get(rId).getData();
        return byteArrayToStringArray(payloadBlob);
    }
    
    public String getNewGiftRequestSenderDisplayNameForRequestID(String rId)
    {
        mLog.trace("getNewGiftRequestSenderDisplayNameForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getSender().getDisplayName();
    }
    
    public String getNewGiftRequestSenderPlayerIdForRequestID(String rId)
    {
        mLog.trace("getNewGiftRequestSenderPlayerIdForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getSender().getPlayerId();
    }
    
    public long getNewGiftCreationTimestampForRequestID(String rId)
    {
        mLog.trace("getNewGiftCreationTimestampForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getCreationTimestamp();
    }
    
    public long getNewGiftExpirationTimestampForRequestID(String rId)
    {
        mLog.trace("getNewGiftExpirationTimestampForRequestID({})", rId);
        return mGiftsFromInbox.get(rId).getExpirationTimestamp();
    }

    /**
     * Same pattern for the wishes map. The wish getters below require a key returned by this
     * method.
     */
    public String[] getNewWishRequestIds()
    {
        mLog.trace("getNewWishRequestIds()");
        String[] rIdKeys;
        if (mWishesFromInbox == null)
        {
            rIdKeys = new String[]{};
        }
        else
        {
            rIdKeys = Arrays.copyOf(
                mWishesFromInbox.keySet().toArray(),
                mWishesFromInbox.keySet().size(),
                String[].class);
        }
        return rIdKeys;
    }
    
    public boolean getNewWishisConsumedForRequestID(String rId)
    {
        mLog.trace("getNewWishisConsumedForRequestID({})", rId);
        return mWishesFromInbox.get(rId).isConsumed("");
    }
    
    public int getNewWishTypeForRequestID(String rId)
    {
        mLog.trace("getNewWishTypeForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getType();
    }
    
    public String getNewWishRequestRequestIdForRequestID(String rId)
    {
        mLog.trace("getNewWishRequestRequestIdForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getRequestId();
    }
    
    public String[] getNewWishRequestPayloadForRequestID(String rId)
    {
        mLog.trace("getNewWishRequestPayloadForRequestID({})", rId);
        final byte[] payloadBlob = mWishesFromInbox.get(rId).getData();
        return byteArrayToStringArray(payloadBlob);
    }
    
    public String getNewWishRequestSenderDisplayNameForRequestID(String rId)
    {
        mLog.trace("getNewWishRequestSenderDisplayNameForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getSender().getDisplayName();
    }
    
    public String getNewWishRequestSenderPlayerIdForRequestID(String rId)
    {
        mLog.trace("getNewWishRequestSenderPlayerIdForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getSender().getPlayerId();
    }
    
    public long getNewWishCreationTimestampForRequestID(String rId)
    {
        mLog.trace("getNewWishCreationTimestampForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getCreationTimestamp();
    }
    
    public long getNewWishExpirationTimestampForRequestID(String rId)
    {
        mLog.trace("getNewWishExpirationTimestampForRequestID({})", rId);
        return mWishesFromInbox.get(rId).getExpirationTimestamp();
    }
    
    /**
     * Reverses the encoding used by sendGiftingRequest. A null input logs an error and gives an
     * empty array. Any exception, including a rejected class or a wrong cast, is logged and leaves
     * the result null.
     */
    public String[] byteArrayToStringArray(byte[] byteArray) {
        String[] payload = null;
        if (byteArray == null) {
            mLog.error("PlayGameServicesImpl.byteArrayToStringArray()- payload byteArray is null!!!");
            payload = new String[]{};
        } else {
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Payloads come from other players; only the String[] written by sendGiftingRequest is accepted
                        if (!String[].class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected payload class");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The filter accepts only the String array class, so the cast to Object[] holds.
                // copyOf then retypes the elements into a String[] of the same length.
                Object[] objArray = (Object[])objectInputStream.readObject();
                payload = Arrays.copyOf(objArray, objArray.length, String[].class);
                objectInputStream.close();
            } catch (Exception wtf) {
                mLog.error("Error converting byte[] to string[]. Error:" + wtf.toString());
            }
        }
        return payload;
    }
    
    /**
     * Loads the Google+ people connected to this app. It runs only while the client is connected
     * and no load is in progress. The flag is cleared in onPeopleLoadedCallback, so a result that
     * never arrives blocks later loads.
     */
    public void GetPeoplePlayingApp() {
        mLog.trace("GetPeoplePlayingApp()");
        if (mHelper.getApiClient().isConnected() && !isPeopleRetrivalStarted) {
            isPeopleRetrivalStarted = true;
            Plus.PeopleApi.loadConnected(mHelper.getApiClient()).setResultCallback(
                    onPeopleLoadedCallback);
        }
    }
    
    /**
     * Counts the list filled by onPeopleLoadedCallback. The index-based getters below accept
     * indexes from 0 up to this count minus one.
     */
    public int GetFriendsCount() {
        mLog.trace("GetFriendsCount()");
        return mFriendsList.size();
    }
    
    public String GetFriendsIDAtIndex(int index) {
        mLog.trace("GetFriendsIDAtIndex({})", index);
        return mFriendsList.get(index).getId();
    }
    
    public String GetFriendsDisplayNameAtIndex(int index) {
        mLog.trace("GetFriendsDisplayNameAtIndex()");
        return mFriendsList.get(index).getDisplayName();
    }
    
    /**
     * Returns the formatted full name. When the person has no name object it returns an empty
     * string.
     */
    public String GetFriendsNameAtIndex(int index) {
        mLog.trace("GetFriendsNameAtIndex({})", index);
        String name;
        Person.Name name_obj = mFriendsList.get(index).getName();
        if (name_obj != null) {
            name = name_obj.getFormatted();
        } else {
            name = "";
        }
        return name;
    }
    
    /**
     * Returns true for every index, because the list is filled only from
     * Plus.PeopleApi.loadConnected.
     */
    public boolean GetFriendsisHasAppAtIndex(int index) {
        mLog.trace("GetFriendsisHasAppAtIndex({})", index);
        return true;
    }
    
    /**
     * Closes the buffer behind mFriendsList. The field keeps the closed buffer, and the next
     * people load closes it again before replacing it.
     */
    public void ClosePersonBuffer() {
        mLog.trace("ClosePersonBuffer()");
        if (mPersonBuffer != null) {
            mPersonBuffer.close();
        }
    }
    
    /**
     * Queues the update, and starts a load if the achievements are not loaded yet. For example, a
     * call with progress 50 before any load leaves one queued update and acquires the semaphore.
     * processPendingAchievementUpdates does nothing yet, and the load callback later applies the
     * 50. If the client is null, the update is dropped without being queued.
     */
    public void UpdateAchievement(String achievementID, float progressPercent)
    {
        mLog.trace("UpdateAchievement({}, {})", achievementID, progressPercent);
        if (mHelper.getApiClient() != null)
        {
            AchievementPendingUpdate pendingUpdate = new AchievementPendingUpdate(achievementID, progressPercent);
            mAchievementPendingUpdate.add(pendingUpdate);
            
            if (!mAchievementsLoaded)
            {
                LoadAchievements();
            }
            
            // Once the achievements are loaded, this applies the new update and anything still
            // queued at once. Before that it returns without applying anything.
            processPendingAchievementUpdates();
        }
    }
    
    /**
     * Reloads every achievement, forcing fresh data, into onAchievementsLoadedCallback. The
     * one-permit semaphore allows a single load at a time. The callback releases the permit, and
     * so do the catch blocks if the call throws before a callback is registered.
     */
    public void LoadAchievements()
    {
        mLog.trace("LoadAchievements()");
        if (mHelper.getApiClient() != null)
        {
            // A call made while a load is running is dropped. Updates queued meanwhile are not
            // lost, because the running load's callback drains the whole queue.
            if (!mLoadAchievementsSemaphore.tryAcquire()) {
                mLog.error("Already loading achievements - ignore");
                return;
            }

            try
            {
                Games.Achievements.load(mHelper.getApiClient(), true).setResultCallback(
                        onAchievementsLoadedCallback);
            }
            catch (RuntimeException e) {
                mLoadAchievementsSemaphore.release();
                throw(e);
            }
            catch (Error e) {
                mLoadAchievementsSemaphore.release();
                throw(e);
            }
        }
    }

    /**
     * Returns 0 for an unknown id, and for every id before the first successful load.
     */
    public float GetAchievementProgress(String achievementId) {
        mLog.trace("GetAchievementProgress({})", achievementId);
        final Achievement a = mLoadedAchievements.get(achievementId);
        float achievementProgress = 0.0f;
        if (a != null)
        {
            mLog.debug("PlayGameServicesImpl.GetAchievementProgress() Progress =" + a.getProgress());
            achievementProgress = a.getProgress();
        }
        return achievementProgress;
    }

    /**
     * Opens the achievements screen with request code 9002. Its result falls through
     * onActivityResult's switch to the inbox-refresh check.
     */
    public void onShowAchievementsRequested() {
        mLog.trace("onShowAchievementsRequested()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 9002);
    }

    /**
     * Opens the screen listing all leaderboards, with the same request code 9002 as the
     * achievements screen.
     */
    public void onShowLeaderboardsRequested() {
        mLog.trace("onShowLeaderboardsRequested()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 9002);
    }
    
    /**
     * Records that the failure was handled. It offers the Play Services update dialog only when
     * the installed service is too old, and reports the failure to the handler in every case.
     */
    @Override
    public void onSignInFailed() {
        mLog.trace("onSignInFailed()");
        mHasSignInFailedAlreadyCalled = true;
        
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity()) ==
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            showUpdatePlayGameServicesPopup();
        }
        mCallbacksHandler.onConnectionFailedToPGS();
    }

    /**
     * Order matters here. The listener is registered so that live requests start arriving.
     * Requests the helper held are merged into the pending map and then cleared so they are not
     * merged twice. The inbox is then reloaded, and achievements are refreshed, which also drains
     * queued updates.
     */
    @Override 
    public void onSignInSucceeded() {
        mLog.trace("onSignInSucceeded()");
        
        hasDisplayedWarning = false;
        
        Games.Requests.registerRequestListener(getApiClient(), mRequestListener);
        updatePendingAcceptedRequest(getGameHelper().getRequests());
        
        getGameHelper().clearRequests();
        queryRequest();

        // if we have accomplishments to push, push them
        LoadAchievements();

        mCallbacksHandler.onConnectedToPGS();
    }
    
    /**
     * Checks each link of the chain, so it returns false instead of throwing before Init or before
     * the helper has a client.
     */
    public boolean isGoogleApiClientConnected()
    {
        return mHelper != null && mHelper.getApiClient() != null && mHelper.getApiClient().isConnected();
    }

    /**
     * Reports a cloud load network error at once, with zero codes and null data. No cloud request
     * is made.
     */
    public void loadFromCloud()
    {
        mCallbacksHandler.onCloudLoadNetworkError(0, 0, null);
    }

    /**
     * Takes the save data and image but does nothing with them.
     */
    public void saveToCloud(String identifier, byte[] gameData, int[] imageData, int imageWidth, int imageHeight)
    {
    }

    /**
     * Reports the same immediate cloud load network error as loadFromCloud, whatever the value of
     * serverResolve.
     */
    public void resolveConflict(boolean serverResolve)
    {
        mCallbacksHandler.onCloudLoadNetworkError(0, 0, null);
    }
    
    /**
     * Always returns a new empty byte array.
     */
    public byte[] GetcloudSave() {
        byte[] bytesBlob = new byte[0];
        
        return bytesBlob;
    }

    public String getDescriptor() {
        return "";
    }

    /**
     * The lifecycle overrides only pass through to BaseGameImpl.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Merges requests into the pending map without overwriting: the first GameRequest seen for an
     * id is kept. A null list is ignored and does not create the map.
     */
    private void updatePendingAcceptedRequest(ArrayList<GameRequest> requests) {
        if (requests != null) {
            if (mPendingAcceptedRequest == null) {
                mPendingAcceptedRequest = new HashMap<String, GameRequest>();
            }
            
            for (GameRequest request : requests) {
                if (!mPendingAcceptedRequest.containsKey(request.getRequestId())) {
                    mLog.debug("PlayGameServicesImpl.updatePendingAcceptedRequest() - Adding requestID = " + request.getRequestId());
                    mPendingAcceptedRequest.put(request.getRequestId(), request);
                }
            }
        }
    }
    
    /**
     * Loads the inbound requests of every type into mLoadRequestsCallback, which rebuilds the gift
     * and wish maps.
     */
    private void queryRequest() {
        // Load the requests first - if there are no request to process,
        // nothing will happen.
        // direction 0 (inbound), all request types (65535), sort order 0
        PendingResult<Requests.LoadRequestsResult> result =
                Games.Requests.loadRequests(
                        getApiClient(), 0, 65535, 0);
        
        result.setResultCallback(mLoadRequestsCallback);
    }
    
    /**
     * Drains the queue in arrival order, but only after a load has finished. An update for an id
     * missing from the loaded map is logged and dropped, not queued again.
     */
    private void processPendingAchievementUpdates() {
        if (mAchievementsLoaded) {
            while (!mAchievementPendingUpdate.isEmpty()) {
                final AchievementPendingUpdate pendingUpdate = mAchievementPendingUpdate.remove();
                final Achievement a = mLoadedAchievements.get(pendingUpdate.achievementId);
                if (a != null) {
                    a.updateProgress(pendingUpdate.progressPercent);
                } else {
                    mLog.error("Can't update unknown achievement " +
                            pendingUpdate.achievementId);
                }
            }
        }
    }
    
    /**
     * Handles requests that arrive while the client is connected. Requests the current player sent
     * are ignored, and so are types other than gift or wish. A request already in the matching map
     * is also ignored, so each request id notifies the handler at most once.
     */
    private final OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
        @Override
        public void onRequestReceived(final GameRequest request) {
            mLog.debug("PlayGameServicesImpl.onRequestReceived()");
            // A request may arrive before the first inbox load has made the maps.
            if (mGiftsFromInbox == null) {
                mGiftsFromInbox = new HashMap<String, GameRequest>();
            }
            if (mWishesFromInbox == null) {
                mWishesFromInbox = new HashMap<String, GameRequest>();
            }
            // Compares player ids through the currently signed-in player, so this check depends on
            // the client still being connected.
            if (request.getSender().getPlayerId().equals(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId()))
            {
                mLog.debug("PlayGameServicesImpl.onRequestReceived() - Will not be processing requests as senderId = myId!!!");
            }
            else if (request.getType() == GameRequest.TYPE_GIFT &&
                    !mGiftsFromInbox.containsKey(request.getRequestId())) {
                mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Gift received!!!");
                mGiftsFromInbox.put(request.getRequestId(), request);
                mCallbacksHandler.onNewGiftsReceived();
            } else if (request.getType() == GameRequest.TYPE_WISH &&
                    !mWishesFromInbox.containsKey(request.getRequestId())) {
                mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Wish received!!!");
                mWishesFromInbox.put(request.getRequestId(), request);
                mCallbacksHandler.onNewWishesReceived();
            }
        }

        @Override
        public void onRequestRemoved(final String requestId) {
            mLog.debug("PlayGameServicesImpl.onRequestRemoved()");
        }
    };
    
    /**
     * Rebuilds the gift map and then the wish map from the loaded buffers. Each entry is a frozen
     * copy, so it remains usable after the buffers are closed. The handler is notified only when a
     * map's size changes.
     */
    private final ResultCallback<LoadRequestsResult> mLoadRequestsCallback = new ResultCallback<LoadRequestsResult>() {
        @Override
        public void onResult(final LoadRequestsResult result) {
            GameRequestBuffer gameReqBuffer = result.getRequests(GameRequest.TYPE_GIFT);
            try {
                if (gameReqBuffer != null) {
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Gifts");
                    if (mGiftsFromInbox == null) {
                        mGiftsFromInbox = new HashMap<String, GameRequest>();
                    }
                    // The comparison looks only at the size. For example, if three old gifts are
                    // replaced by three different ones, the size stays at 3 and no notification
                    // fires. Going from 2 gifts to 3 does fire onNewGiftsReceived.
                    final int previousGiftsCount = mGiftsFromInbox.size();
                    mGiftsFromInbox.clear();
                    for (int i = 0; i < gameReqBuffer.getCount(); i++) {
                        // The map was just cleared, so this check only drops a duplicate id within
                        // the same buffer and keeps its first occurrence.
                        if (!mGiftsFromInbox.containsKey(gameReqBuffer.get(i).getRequestId())) {
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Gift RequestID=" + gameReqBuffer.get(i).getRequestId());
                            mGiftsFromInbox.put(
                                    gameReqBuffer.get(i).getRequestId(),
                                    gameReqBuffer.get(i).freeze());
                        }
                    }
                    
                    final int newGiftsCount = mGiftsFromInbox.size();
                    if (previousGiftsCount != newGiftsCount) {
                        mCallbacksHandler.onNewGiftsReceived();
                    }
                }
                // Closes the gift buffer before the variable is reused for wishes.
                if (gameReqBuffer != null) {
                    gameReqBuffer.close();
                }
                
                gameReqBuffer = result.getRequests(GameRequest.TYPE_WISH);
                if (gameReqBuffer != null) {
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Wishes");
                    if (mWishesFromInbox == null) {
                        mWishesFromInbox = new HashMap<String, GameRequest>();
                    }
                    
                    final int previousWishesCount = mWishesFromInbox.size();
                    mWishesFromInbox.clear();
                    for (int i = 0; i < gameReqBuffer.getCount(); i++) {
                        if (!mWishesFromInbox.containsKey(gameReqBuffer.get(i).getRequestId())) {
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Wish RequestID=" + gameReqBuffer.get(i).getRequestId());
                            mWishesFromInbox.put(
                                    gameReqBuffer.get(i).getRequestId(),
                                    gameReqBuffer.get(i).freeze());
                        }
                    }
                    
                    final int newWishesCount = mWishesFromInbox.size();
                    if (previousWishesCount != newWishesCount) {
                        mCallbacksHandler.onNewWishesReceived();
                    }
                }
            } finally {
                // Closes whatever buffer the variable holds when the block ends. Normally this is
                // the wish buffer, or the gift buffer if an exception was thrown before the
                // variable was reassigned.
                if (gameReqBuffer != null) {
                    gameReqBuffer.close();
                }
            }
        }
    };

    // Holds an achievement update that can't be sent if all the achievements haven't been loaded yet
    private static class AchievementPendingUpdate {
        final String achievementId;
        final float progressPercent; 

        AchievementPendingUpdate(String achievementId, float progressPercent)
        {
            this.achievementId = achievementId;
            this.progressPercent = progressPercent; 
        }
    }

    /**
     * FIFO queue of updates made before achievements loaded, or between loads.
     * processPendingAchievementUpdates drains it.
     */
    private Queue<AchievementPendingUpdate> mAchievementPendingUpdate = new LinkedList<AchievementPendingUpdate>();
    /**
     * Replaced as a whole by each successful load, never edited in place. GetAchievementProgress
     * and the update path read whichever map is current.
     */
    private Map<String, Achievement> mLoadedAchievements = new HashMap<String, Achievement>();
    
    /**
     * Created in Init with one permit. LoadAchievements takes it and the load callback gives it
     * back.
     */
    private Semaphore mLoadAchievementsSemaphore;

    /**
     * On success it builds a complete new map before swapping it in, marks the achievements
     * loaded, notifies the handler and applies queued updates. Any other status only logs the code
     * and leaves the old map, the loaded flag and the queue unchanged. The finally block always
     * returns the semaphore permit, so the next LoadAchievements can run.
     */
    ResultCallback<LoadAchievementsResult> onAchievementsLoadedCallback = new ResultCallback<LoadAchievementsResult>()
    {
        @Override
        public void onResult(LoadAchievementsResult arg)
        {
            try
            {
                int returnCode = arg.getStatus().getStatusCode();
                if (returnCode == GamesStatusCodes.STATUS_OK)
                {
                    AchievementBuffer achievementBuffer = arg.getAchievements();

                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Success!!!");

                    final Map<String, Achievement> newAchievements = new HashMap<String, Achievement>();
                    for (int i = 0; i < achievementBuffer.getCount(); i++)
                    {
                        com.google.android.gms.games.achievement.Achievement achievement = achievementBuffer.get(i);
                        newAchievements.put(achievement.getAchievementId(),
                                new PlayGameServicesAchievement(mHelper.getApiClient(), achievement));
                    }

                    achievementBuffer.close();

                    // The flag is set before processPendingAchievementUpdates runs, because that
                    // method does nothing while it is false.
                    mAchievementsLoaded = true;
                    mLoadedAchievements = newAchievements;
                    mCallbacksHandler.onAchievementsRetrievalComplete();
                    processPendingAchievementUpdates();
                }
                else
                {
                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Error while trying to LoadAchievements : ErrorCode = " + returnCode);
                }
            }
            finally
            {
                mLoadAchievementsSemaphore.release();
            }
        }
    };

    /**
     * Holds Person objects read directly from the current PersonBuffer without freezing. The
     * buffer is therefore kept open in mPersonBuffer for as long as the list is used.
     */
    private ArrayList<Person> mFriendsList = null;
    /**
     * Set by GetPeoplePlayingApp and cleared when a result arrives, so only one people load runs
     * at a time.
     */
    private boolean isPeopleRetrivalStarted = false;
    private static ProgressDialog progressDialog = null;

    /**
     * Replaces the friend list with the first page of connected people, closes the buffer of the
     * previous load and keeps the new one open. When the buffer is null, the old list stays as it
     * is, but the handler is still told the load succeeded.
     */
    ResultCallback<People.LoadPeopleResult> onPeopleLoadedCallback = new ResultCallback<People.LoadPeopleResult>()
    {
        @Override
        public void onResult(People.LoadPeopleResult loadPeopleResult)
        {
            PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
            // The next-page token is only logged, so only the first page of results is used.
            String nextPageToken = loadPeopleResult.getNextPageToken();

            mLog.debug("PlayGameServicesImpl.onPeopleLoaded(, buffercount = " + (personBuffer != null ? personBuffer.getCount() : 0) + ", "
                    + nextPageToken);

            if (personBuffer != null)
            {
                // The buffer of an earlier retrieval is released once its list is replaced.
                if (mPersonBuffer != null) {
                    mPersonBuffer.close();
                }
                mFriendsList.clear();
                for (int i = 0; i < personBuffer.getCount(); i++)
                {
                    Person p = personBuffer.get(i);
                    mLog.debug("PlayGameServicesImpl.onPeopleLoaded() getDisplayName " + p.getDisplayName() + " NickName " + p.getNickname() + " FullName " + p.getName());

                    if (p != null)
                        mFriendsList.add(p);
                }
            }

            mLog.debug("PlayGameServicesImpl.onPeopleLoaded() success, Count = " + mFriendsList.size());
            mCallbacksHandler.onPeopleLoaded("success");
            isPeopleRetrivalStarted = false;
            // Stored after the list is filled, because the Person entries in mFriendsList are read
            // from this buffer.
            mPersonBuffer = personBuffer;
        }
    };

    /**
     * On STATUS_OK it replaces the stored rows for the leaderboard and reports completion under
     * the caller's resource name, with the time span of the first variant. On any other status it
     * reports the status code and leaves the stored rows unchanged.
     */
    ResultCallback<LoadScoresResult> onLeaderboardScoresLoadedCallBack = new ResultCallback<LoadScoresResult>()
    {
        @Override
        public void onResult(LoadScoresResult loadScoresResult)
        {
            int statusCode = loadScoresResult.getStatus().getStatusCode();
            mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded(" + statusCode + ")");
            if (statusCode == GamesStatusCodes.STATUS_OK)
            {
                LeaderboardScoreBuffer buffer = loadScoresResult.getScores();

                Leaderboard lb = loadScoresResult.getLeaderboard();
                mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded() lb " + lb.getLeaderboardId());

                // The list is keyed by the Play Games id from the result. Reusing and clearing an
                // existing list means a leaderboard keeps only its latest request's rows.
                ArrayList<RetrievedLeaderboard> list = mLeaderBoardsMap.get(lb.getLeaderboardId());
                if (list == null)
                {
                    list = new ArrayList<RetrievedLeaderboard>();
                }
                list.clear();
                for (int i = 0; i < buffer.getCount(); i++)
                {
                    // Each row carries the caller's resource name, looked up from
                    // mRequestedLeaderboardIDs. That name is the first field returned by
                    // GetLeaderboardInfoForIndex.
                    RetrievedLeaderboard rlb = new RetrievedLeaderboard(GetResourceNameFromResourceTxt(lb.getLeaderboardId()),
                            lb,
                            buffer.get(i));
                    list.add(rlb);
                }

                mLeaderBoardsMap.put(lb.getLeaderboardId(), list);

                // Always takes the first variant, whatever span the request asked for.
                LeaderboardVariant lv = lb.getVariants().get(0);
                mCallbacksHandler.onLeaderboardScoresRetrievalComplete(
                        GetResourceNameFromResourceTxt(lb.getLeaderboardId()),
                        lv.getTimeSpan());

                buffer.close();
            }
            else
            {
                mCallbacksHandler.onLeaderboardScoresRetrievalFailed(statusCode);
            }
        }
    };

    /**
     * Shows a non-cancelable dialog on the UI thread, with its title, message and button labels
     * taken from the app's string resources by name. The positive button opens the store page for
     * Google Play services, and the negative button closes the dialog.
     */
    public void showUpdatePlayGameServicesPopup()
    {
        mLog.trace("showUpdatePlayGameServicesPopup()");

        /* prepare the alert box */
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Resources res = mPlatformEnvironment.getCurrentActivity().getResources();
                String PackageName = mPlatformEnvironment.getCurrentActivity().getPackageName();

                AlertDialog.Builder alert = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
                alert.setTitle(res.getString(res.getIdentifier("google_play_services_out_of_date_title", "string", PackageName)));
                alert.setMessage(res.getString(res.getIdentifier("google_play_services_out_of_date_message", "string", PackageName)))
                        .setCancelable(false)
                        .setPositiveButton(res.getString(res.getIdentifier("google_play_services_out_of_date_prompt_button_yes", "string", PackageName)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Uses the market scheme, so a store app handles this
                                        // intent and shows the page of the Google Play services
                                        // package.
                                        intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                                        mPlatformEnvironment.getCurrentActivity().startActivity(intent);
                                }
                            })
                        .setNegativeButton(res.getString(res.getIdentifier("google_play_services_out_of_date_prompt_button_no", "string", PackageName)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                /* display the alert box  */
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }
}
