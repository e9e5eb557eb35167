/*
 * Stand-in for Google Play games' requests: the local player's inbox in LocalPlayServices.
 * Sending goes through the send screen (PlayServicesActivity); accepting takes a request out of the
 * inbox.
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServicesActivity;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Requests {

    public interface LoadRequestsResult extends Result {
        GameRequestBuffer getRequests(int type);
    }

    public interface UpdateRequestsResult extends Result {
        Set<String> getRequestIds();

        int getRequestOutcome(String requestId);
    }

    private static final int OUTCOME_SUCCESS = 0;
    private static final int OUTCOME_FAILURE = 1;

    /** The requests that the inbox screen answered with. */
    public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
        final ArrayList<GameRequest> ret = new ArrayList<GameRequest>();
        final ArrayList<String> ids = response.getStringArrayListExtra(PlayServicesActivity.EXTRA_REQUEST_IDS);
        synchronized (LocalPlayServices.class) {
            if (ids != null) {
                for (String id : ids) {
                    final GameRequest request = LocalPlayServices.inbox.get(id);
                    if (request != null) {
                        ret.add(request);
                    }
                }
            }
        }
        return ret;
    }

    /** The requests a connection hint carries (none here), or null. */
    public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
        return bundle != null ? getGameRequestsFromInboxResponse(new Intent().putExtras(bundle)) : null;
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return PlayServicesActivity.intent(client, PlayServicesActivity.ACTION_INBOX);
    }

    /**
     * The icon is not put in the send intent here. The real intent carries it to the send screen.
     */
    public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int lifetimeDays, Bitmap icon,
                                String description) {
        return PlayServicesActivity.intent(client, "com.google.android.gms.games.SEND_REQUEST")
                .putExtra("type", type).putExtra("data", data).putExtra("lifetime", lifetimeDays)
                .putExtra("description", description);
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, final String requestId) {
        LocalPlayServices.checkConnected(client);
        final boolean accepted;
        synchronized (LocalPlayServices.class) {
            accepted = LocalPlayServices.inbox.remove(requestId) != null;
        }
        return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public Set<String> getRequestIds() {
                return Collections.singleton(requestId);
            }

            public int getRequestOutcome(String id) {
                return accepted && requestId.equals(id) ? OUTCOME_SUCCESS : OUTCOME_FAILURE;
            }
        });
    }

    public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
        LocalPlayServices.checkConnected(client);
        LocalPlayServices.registerRequestListener(listener);
    }

    /**
     * Direction, types and sortOrder are ignored, so the result holds the whole local inbox in the
     * order LocalPlayServices.inbox gives. The real call filters by direction and type mask and
     * sorts.
     */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int direction, int types, int sortOrder) {
        LocalPlayServices.checkConnected(client);
        final List<GameRequest> inbox;
        synchronized (LocalPlayServices.class) {
            inbox = new ArrayList<GameRequest>(LocalPlayServices.inbox.values());
        }
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public GameRequestBuffer getRequests(int type) {
                final List<GameRequest> ofType = new ArrayList<GameRequest>();
                for (GameRequest request : inbox) {
                    if (request.getType() == type) {
                        ofType.add(request);
                    }
                }
                return new GameRequestBuffer(ofType);
            }
        });
    }
}
