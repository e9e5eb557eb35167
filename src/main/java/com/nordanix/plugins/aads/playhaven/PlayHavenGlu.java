/*
 * Holds one process-wide PlayHaven2x and timer behind static methods. init builds the wrapper with
 * the application context and passes the shared status subject to it as its status listener.
 * preload and show do nothing until init has set the wrapper, and show also asks the timer for
 * each placement.
 */
package com.nordanix.plugins.aads.playhaven;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.ActivitySubject;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.util.AdTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static facade over PlayHaven; every call is safe before init (preload and show then do nothing,
 * listeners wait for the network).
 */
public class PlayHavenGlu {

    private static final Logger sLog = LoggerFactory.getLogger(PlayHavenGlu.class);
    /**
     * Created eagerly so listeners can be added before init.
     */
    private static final ActivitySubject sActivitySubject = new ActivitySubject();

    private static volatile PlayHaven2x sPlayHaven;
    private static volatile AdTimer sTimer;

    private PlayHavenGlu() {
    }

    public static void init(AAdsPlatformEnvironment platformEnvironment, PlayHaven2x.Callbacks callbacks, String token,
                            String secret, String gcmProjectNumber, AdTimer timer) {
        // The secret is replaced by a placeholder in the trace log.
        sLog.trace("init({}, {}, {}, {}, {}, {})", platformEnvironment, callbacks, token, "<hidden>", gcmProjectNumber, timer);
        // sTimer is written before the volatile sPlayHaven, so any thread that sees a non-null
        // sPlayHaven also sees the timer.
        sTimer = timer;
        // The application context is passed instead of the activity.
        sPlayHaven = new PlayHaven2x(platformEnvironment.getCurrentActivity().getApplicationContext(), callbacks, token,
                secret, gcmProjectNumber, sActivitySubject);
    }

    public static void preload(String placement) {
        sLog.trace("preload({})", placement);
        // Read once so the null check and the call use the same instance.
        final PlayHaven2x playHaven = sPlayHaven;
        if (playHaven != null) {
            playHaven.preload(placement);
        }
    }

    /**
     * Shows only when the timer allows, and then marks the placement shown.
     */
    public static void show(String placement) {
        sLog.trace("show({})", placement);
        final PlayHaven2x playHaven = sPlayHaven;
        // The timer key is the placement, so each placement has its own interval; the show is
        // recorded before PlayHaven displays anything.
        if (playHaven != null && sTimer.canShow(placement)) {
            sTimer.onShown(placement);
            playHaven.show(placement);
        }
    }

    public static void addActivityListener(PlacementManager.ActivityListener listener) {
        sActivitySubject.addListener(listener);
    }

    public static void removeActivityListener(PlacementManager.ActivityListener listener) {
        sActivitySubject.removeListener(listener);
    }
}
