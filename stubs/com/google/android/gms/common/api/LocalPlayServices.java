/*
 * Stand-in for the Google Play games and people services: the device's one local player account,
 * held in memory, with its achievements, leaderboard scores, game requests and friends. A test
 * defines achievements and leaderboards, adds other players' scores and friends, and has other
 * players send requests; the Games and Plus stand-ins answer from what is stored here.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalPlayServices {

    /** The account on the device; null: there is none, and connecting fails. */
    public static volatile String accountName;
    public static final String PLAYER_ID = "local-player";

    /** Achievement id to its definition and the local player's progress. */
    public static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    /** Leaderboard id to name. */
    public static final Map<String, String> leaderboards = new LinkedHashMap<String, String>();
    /** Leaderboard id to (player id to score). */
    public static final Map<String, Map<String, Long>> scores = new LinkedHashMap<String, Map<String, Long>>();
    /** Player id to display name. */
    public static final Map<String, String> players = new LinkedHashMap<String, String>();
    /** The local player's incoming requests that are not accepted yet. */
    public static final Map<String, GameRequest> inbox = new LinkedHashMap<String, GameRequest>();
    public static final List<Person> friends = new ArrayList<Person>();

    private static final List<GoogleApiClient> clients = new ArrayList<GoogleApiClient>();
    private static final List<OnRequestReceivedListener> requestListeners = new ArrayList<OnRequestReceivedListener>();
    private static int requestCount;

    static {
        reset();
    }

    private LocalPlayServices() {
    }

    /** Back to a new device with one account and nothing stored. */
    public static synchronized void reset() {
        accountName = "Local Player";
        achievements.clear();
        leaderboards.clear();
        scores.clear();
        players.clear();
        inbox.clear();
        friends.clear();
        clients.clear();
        requestListeners.clear();
    }

    public static Player localPlayer() {
        return new Player(PLAYER_ID, accountName);
    }

    public static synchronized void defineAchievement(String id, String name, int totalSteps) {
        achievements.put(id, new Achievement(id, name, totalSteps, 0, false));
    }

    public static synchronized void defineLeaderboard(String id, String name) {
        leaderboards.put(id, name);
        scores.put(id, new LinkedHashMap<String, Long>());
    }

    public static synchronized void addScore(String leaderboardId, String playerId, String playerName, long score) {
        players.put(playerId, playerName);
        scores.get(leaderboardId).put(playerId, score);
    }

    /** Another player sends the local player a gift or a wish; listeners hear it on the main looper. */
    public static synchronized GameRequest receiveRequest(String senderId, String senderName, int type, byte[] data) {
        players.put(senderId, senderName);
        final long now = System.currentTimeMillis();
        final GameRequest request = new GameRequest("request-" + (++requestCount), type, data,
                new Player(senderId, senderName), now, now + 14L * 86400000L);
        inbox.put(request.getRequestId(), request);
        final List<OnRequestReceivedListener> listeners = new ArrayList<OnRequestReceivedListener>(requestListeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnRequestReceivedListener listener : listeners) {
                    listener.onRequestReceived(request);
                }
            }
        });
        return request;
    }

    public static synchronized void registerRequestListener(OnRequestReceivedListener listener) {
        requestListeners.add(listener);
    }

    /** The calls that need a signed-in player fail without a connected client. */
    public static synchronized void checkConnected(GoogleApiClient client) {
        if (client == null || !clients.contains(client)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static synchronized void connected(GoogleApiClient client) {
        clients.add(client);
        players.put(PLAYER_ID, accountName);
    }

    static synchronized void disconnected(GoogleApiClient client) {
        clients.remove(client);
        requestListeners.clear();
    }

    static Bundle takeConnectionHint() {
        return new Bundle();
    }
}
