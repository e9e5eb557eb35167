/*
 * Snapshot of a single leaderboard entry. The constructor reads every value once from the
 * Leaderboard and LeaderboardScore, so later reads need neither object.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * One loaded leaderboard entry, copied out of the score buffer.
 */
class RetrievedLeaderboard {

    /** The leaderboard's name as the game knows it. */
    final String leaderboardId;
    final String leaderboardDisplayName;
    /**
     * The raw int that getScoreOrder returns.
     */
    final int leaderboardSortOrder;
    /**
     * The unformatted score, not its display text.
     */
    final long leaderboardScore;
    final long leaderboardRank;
    final String playerDisplayName;
    final String playerId;

    RetrievedLeaderboard(String name, Leaderboard leaderboard, LeaderboardScore score) {
        leaderboardId = name;
        leaderboardDisplayName = leaderboard.getDisplayName();
        leaderboardSortOrder = leaderboard.getScoreOrder();
        leaderboardScore = score.getRawScore();
        leaderboardRank = score.getRank();
        playerDisplayName = score.getScoreHolderDisplayName();
        playerId = score.getScoreHolder().getPlayerId();
    }
}
