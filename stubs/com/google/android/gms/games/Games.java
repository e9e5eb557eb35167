/*
 * Stand-in for Google Play games' entry points.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;

public final class Games {

    public static final Api API = new Api("games");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Requests Requests = new Requests();

    private Games() {
    }

    /**
     * This is empty here, whereas the library signs the player out and returns a PendingResult.
     */
    public static void signOut(GoogleApiClient client) {
    }
}
