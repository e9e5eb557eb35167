/*
 * Stand-in for Google Play games: a multiplayer invitation (none are sent here).
 */
package com.google.android.gms.games.multiplayer;

public interface Invitation {
}
