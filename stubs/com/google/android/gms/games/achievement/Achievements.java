/*
 * Stand-in for Google Play games' achievements: kept for the local player in LocalPlayServices.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServicesActivity;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;

public class Achievements {

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    /**
     * The forceReload flag is ignored here, whereas the library uses it to drop cached data and
     * fetch fresh data.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        LocalPlayServices.checkConnected(client);
        final AchievementBuffer buffer;
        synchronized (LocalPlayServices.class) {
            buffer = new AchievementBuffer(new ArrayList<Achievement>(LocalPlayServices.achievements.values()));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        LocalPlayServices.checkConnected(client);
        synchronized (LocalPlayServices.class) {
            final Achievement a = LocalPlayServices.achievements.get(id);
            if (a != null) {
                LocalPlayServices.achievements.put(id, new Achievement(id, a.getName(), a.getTotalSteps(), a.getTotalSteps(), true));
            }
        }
    }

    /** Steps only rise; reaching the total unlocks. */
    public void setSteps(GoogleApiClient client, String id, int steps) {
        LocalPlayServices.checkConnected(client);
        synchronized (LocalPlayServices.class) {
            final Achievement a = LocalPlayServices.achievements.get(id);
            if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL && steps > a.getCurrentSteps()) {
                final int current = Math.min(steps, a.getTotalSteps());
                LocalPlayServices.achievements.put(id, new Achievement(id, a.getName(), a.getTotalSteps(), current,
                        current == a.getTotalSteps()));
            }
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return PlayServicesActivity.intent(client, "com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
