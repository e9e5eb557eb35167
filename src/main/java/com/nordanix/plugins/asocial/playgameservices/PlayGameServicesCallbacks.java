/*
 * Listener through which the Play Games side reports connection changes, achievement and
 * leaderboard loads, loaded people, new gifts and wishes, and cloud load network errors back to
 * the game.
 */
package com.nordanix.plugins.asocial.playgameservices;

/**
 * What Play Games reports to the game.
 */
public interface PlayGameServicesCallbacks {

    void onConnectedToPGS();

    void onConnectionFailedToPGS();

    void onDisconnectedFromPGS();

    void onAchievementsRetrievalComplete();

    void onLeaderboardScoresRetrievalComplete(String leaderboardName, int timeSpan);

    void onLeaderboardScoresRetrievalFailed(int statusCode);

    void onPlayerLeaderboardScoreRetrieved(String leaderboardName, long score);

    void onPeopleLoaded(String result);

    void onNewGiftsReceived();

    void onNewWishesReceived();

    void onCloudLoadNetworkError(int statusCode, int conflictCode, byte[] data);
}
