/*
 * Stand-in for Google Play games: an achievement and the player's progress in it. A total of 0
 * steps makes a standard achievement, any other an incremental one.
 */
package com.google.android.gms.games.achievement;

public class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final String name;
    private final int totalSteps;
    private final int currentSteps;
    private final boolean unlocked;

    public Achievement(String id, String name, int totalSteps, int currentSteps, boolean unlocked) {
        this.id = id;
        this.name = name;
        this.totalSteps = totalSteps;
        this.currentSteps = currentSteps;
        this.unlocked = unlocked;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return totalSteps == 0 ? TYPE_STANDARD : TYPE_INCREMENTAL;
    }

    public int getState() {
        return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
