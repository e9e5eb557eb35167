/*
 * Stand-in for Google Play games: a gift or a wish sent to the local player.
 */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public class GameRequest {

    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;

    private final String requestId;
    private final int type;
    private final byte[] data;
    private final Player sender;
    private final long creationTimestamp;
    private final long expirationTimestamp;

    public GameRequest(String requestId, int type, byte[] data, Player sender, long creationTimestamp,
                       long expirationTimestamp) {
        this.requestId = requestId;
        this.type = type;
        this.data = data;
        this.sender = sender;
        this.creationTimestamp = creationTimestamp;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public Player getSender() {
        return sender;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    /** Accepted requests leave the inbox; a request still here is not consumed. */
    public boolean isConsumed(String playerId) {
        return false;
    }

    /**
     * Returns this same object. The real freeze makes an immutable copy that stays usable after
     * its buffer is released.
     */
    public GameRequest freeze() {
        return this;
    }
}
