/*
 * Stand-in for Google Play games' leaderboards: scores are kept per player in LocalPlayServices
 * (the best one counts, larger is better) and ranked when loaded.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServicesActivity;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Leaderboards {

    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();

        Leaderboard getLeaderboard();
    }

    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    private static final int STATUS_UNKNOWN_LEADERBOARD = 8;

    /**
     * Keeps a single all-time best per player. A score for a leaderboard missing from
     * LocalPlayServices.scores is dropped. The real service also keeps daily and weekly bests.
     */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        LocalPlayServices.checkConnected(client);
        synchronized (LocalPlayServices.class) {
            final Map<String, Long> board = LocalPlayServices.scores.get(leaderboardId);
            if (board != null) {
                final Long best = board.get(LocalPlayServices.PLAYER_ID);
                board.put(LocalPlayServices.PLAYER_ID, best == null ? score : Math.max(best, score));
            }
        }
    }

    /** All scores of the board, best first, ranked from 1. */
    private static List<LeaderboardScore> ranked(String leaderboardId) {
        final List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(
                LocalPlayServices.scores.get(leaderboardId).entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        final List<LeaderboardScore> ret = new ArrayList<LeaderboardScore>();
        for (Map.Entry<String, Long> e : entries) {
            ret.add(new LeaderboardScore(new Player(e.getKey(), LocalPlayServices.players.get(e.getKey())), e.getValue(), ret.size() + 1));
        }
        return ret;
    }

    /**
     * Span and collection only label the returned variant, and every stored score is ranked. The
     * real service limits the list to that time span and, for the social collection, to the
     * player's circles.
     */
    private PendingResult<LoadScoresResult> load(GoogleApiClient client, final String leaderboardId, int span,
                                                 int collection, int maxResults, boolean centered) {
        LocalPlayServices.checkConnected(client);
        synchronized (LocalPlayServices.class) {
            final String name = LocalPlayServices.leaderboards.get(leaderboardId);
            final List<LeaderboardScore> all = name != null ? ranked(leaderboardId) : new ArrayList<LeaderboardScore>();
            int from = 0;
            if (centered) {
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getScoreHolder().getPlayerId().equals(LocalPlayServices.PLAYER_ID)) {
                        from = Math.max(0, i - maxResults / 2);
                    }
                }
            }
            final List<LeaderboardScore> page = all.subList(from, Math.min(all.size(), from + maxResults));
            final Leaderboard leaderboard = new Leaderboard(leaderboardId, name, new LeaderboardVariant(span, collection));
            final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(page);
            final Status status = new Status(name != null ? GamesStatusCodes.STATUS_OK : STATUS_UNKNOWN_LEADERBOARD);
            return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
                public Status getStatus() {
                    return status;
                }

                public LeaderboardScoreBuffer getScores() {
                    return buffer;
                }

                public Leaderboard getLeaderboard() {
                    return leaderboard;
                }
            });
        }
    }

    /**
     * forceReload is ignored, and scores are always read from LocalPlayServices. The real call
     * uses it to bypass its cached copy.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
                                                         int collection, int maxResults, boolean forceReload) {
        return load(client, leaderboardId, span, collection, maxResults, false);
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
                                                                    int span, int collection, int maxResults,
                                                                    boolean forceReload) {
        return load(client, leaderboardId, span, collection, maxResults, true);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
                                                                                  String leaderboardId, int span,
                                                                                  int collection) {
        LocalPlayServices.checkConnected(client);
        LeaderboardScore mine = null;
        synchronized (LocalPlayServices.class) {
            if (LocalPlayServices.leaderboards.containsKey(leaderboardId)) {
                for (LeaderboardScore score : ranked(leaderboardId)) {
                    if (score.getScoreHolder().getPlayerId().equals(LocalPlayServices.PLAYER_ID)) {
                        mine = score;
                    }
                }
            }
        }
        final LeaderboardScore score = mine;
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public LeaderboardScore getScore() {
                return score;
            }
        });
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return PlayServicesActivity.intent(client, "com.google.android.gms.games.SHOW_LEADERBOARDS");
    }
}
