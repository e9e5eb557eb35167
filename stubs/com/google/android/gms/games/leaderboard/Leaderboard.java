/*
 * Stand-in for Google Play games: a leaderboard, with the variant that was loaded.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Collections;

public class Leaderboard {

    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String id;
    private final String displayName;
    private final LeaderboardVariant variant;

    public Leaderboard(String id, String displayName, LeaderboardVariant variant) {
        this.id = id;
        this.displayName = displayName;
        this.variant = variant;
    }

    public String getLeaderboardId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always larger-is-better in this stub; a real leaderboard reports the order it was set up
     * with.
     */
    public int getScoreOrder() {
        return SCORE_ORDER_LARGER_IS_BETTER;
    }

    public ArrayList<LeaderboardVariant> getVariants() {
        return new ArrayList<LeaderboardVariant>(Collections.singletonList(variant));
    }
}
