/*
 * Static entry points that Unity calls to get analytics and Adjust objects built by one shared
 * AStatsFactory. Unity passes maps as flattened string arrays, which toMap rebuilds. The factory
 * is created during class initialization from UnityPlayer.currentActivity, so that activity must
 * exist when this class first loads.
 */
package com.nordanix.plugins.astats.unity;

import com.nordanix.plugins.astats.AStatsFactory;
import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityAStatsFactory {

    private static final AStatsFactory sFactory = new AStatsFactory(UnityPlayer.currentActivity.getApplicationContext());

    public static UnityAnalytics createAnalytics(String[] sessionStartParams, boolean isDebug, int[] sessionStartDataKeys, String[] sessionStartDataValues) {
        Map<Integer, String> sessionStartData = new HashMap<Integer, String>();
        // Keys and values are parallel arrays. A values array shorter than the keys array throws
        // ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
        for (int i = 0, count = sessionStartDataKeys.length; i < count; ++i) {
            sessionStartData.put(sessionStartDataKeys[i], sessionStartDataValues[i]);
        }

        Analytics analytics = sFactory.createAnalytics(toMap(sessionStartParams), isDebug, null, sessionStartData);
        return new UnityAnalytics(analytics);
    }

    public static GluAdjust createAdjust(String[] sessionStartParams, boolean isDebug) {
        return sFactory.createAdjust(toMap(sessionStartParams), isDebug);
    }

    /**
     * Example: ["a","1","b"] gives count 2 and {a=1}. A null array gives an empty map. A repeated
     * key keeps its last value.
     */
    public static Map<String, String> toMap(String[] pairs) {
        Map<String, String> ret = new HashMap<String, String>();
        if (pairs != null) {
            // an odd trailing element has no value and is ignored
            int count = pairs.length - (pairs.length % 2);
            for (int i = 0; i < count; i += 2) {
                ret.put(pairs[i], pairs[i + 1]);
            }
        }
        return ret;
    }

}
