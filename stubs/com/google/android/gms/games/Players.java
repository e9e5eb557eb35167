/*
 * Stand-in for Google Play games: the signed-in player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayServices;

public class Players {

    public Player getCurrentPlayer(GoogleApiClient client) {
        LocalPlayServices.checkConnected(client);
        return LocalPlayServices.localPlayer();
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }
}
