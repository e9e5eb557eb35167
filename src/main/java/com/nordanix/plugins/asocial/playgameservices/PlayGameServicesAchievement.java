/*
 * Wraps one achievement for the game's Achievement type. The constructor reads id, type, step
 * counts and unlocked state from the Play Games object. getProgress turns them into a percent.
 * updateProgress sends setSteps or unlock through the GoogleApiClient only when that percent goes
 * up. Both methods lock on this object because they share mCurrentSteps and mUnlocked.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.nordanix.plugins.asocial.Achievement;

/**
 * A Play Games achievement, copied out of the loaded buffer, that updates the service as its
 * progress rises.
 */
class PlayGameServicesAchievement extends Achievement {

    private final GoogleApiClient mApiClient;
    private final String mId;
    private final boolean mIncremental;
    private final int mTotalSteps;
    private int mCurrentSteps;
    private boolean mUnlocked;

    PlayGameServicesAchievement(GoogleApiClient apiClient, com.google.android.gms.games.achievement.Achievement achievement) {
        mApiClient = apiClient;
        mId = achievement.getAchievementId();
        mIncremental = achievement.getType() == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL;
        // Standard achievements have no steps, so both counts stay 0 and their progress comes only
        // from mUnlocked.
        mTotalSteps = mIncremental ? achievement.getTotalSteps() : 0;
        mCurrentSteps = mIncremental ? achievement.getCurrentSteps() : 0;
        mUnlocked = achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED;
    }

    @Override
    public synchronized float getProgress() {
        if (mUnlocked) {
            return 100f;
        }
        return mIncremental && mTotalSteps > 0 ? 100f * mCurrentSteps / mTotalSteps : 0f;
    }

    /**
     * A standard achievement unlocks at 100; an incremental one is set to the steps that the
     * percent gives.
     */
    @Override
    public synchronized void updateProgress(float percent) {
        // Progress never goes down here, and once unlocked nothing more is sent.
        if (mUnlocked || percent <= getProgress()) {
            return;
        }
        if (mIncremental) {
            // Steps are truncated, then capped. With 10 total steps, 37.5 percent gives 3, and 150
            // percent gives 15 capped to 10, which also sets mUnlocked.
            final int steps = Math.min(mTotalSteps, (int) (percent * mTotalSteps / 100f));
            if (steps > mCurrentSteps) {
                Games.Achievements.setSteps(mApiClient, mId, steps);
                mCurrentSteps = steps;
                mUnlocked = steps == mTotalSteps;
            }
        } else if (percent >= 100f) {
            Games.Achievements.unlock(mApiClient, mId);
            mUnlocked = true;
        }
    }
}
