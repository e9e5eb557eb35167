/*
 * Keeps one MoPub interstitial per ad unit loaded and shows them on request. init creates and
 * loads an interstitial for every mapped ad unit and the default, then subscribes to ACTION_SHOW
 * on the local event bus. broadcastShow publishes that intent, and the receiver posts show onto
 * the handler. show picks the ad unit and then refuses, reloads or shows it depending on the busy
 * flag, the load's age and readiness. The listener callbacks record load times and failures, and
 * the busy flag and show timeout tie each show to the later shown, failed or dismissed callback.
 */
package com.nordanix.plugins.aads.mopub;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.astats.util.Subscriber;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One MoPub interstitial per ad unit, kept loaded; a placement is shown through its ad unit (the
 * default one when unmapped) when a show broadcast arrives on the shared bus. All its work runs on
 * the given looper.
 */
public class MoPubGlu implements MoPubInterstitial.InterstitialAdListener {
    public static final String ACTION_SHOW = "com.nordanix.plugins.aads.mopub.SHOW";
    private static final String KEY_PLACEMENT = "placement";
    /**
     * Single timer key for every ad unit, so the busy timer treats all MoPub shows as one source.
     */
    private static final String BUSY = "mopub";

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Handler mHandler;
    private final String mDefaultAdUnit;
    private final Map<String, String> mPlacementToAdUnit;
    private final Map<String, Object> mLocalExtras;
    private final AdTimer mBusyTimer;
    private final long mShowTimeoutMs;
    private final long mExpirationTimeoutMs;
    /**
     * Filled lazily by interstitial(), so an ad unit shared by several placements gets one
     * instance.
     */
    private final Map<String, MoPubInterstitial> mInterstitials = new HashMap<String, MoPubInterstitial>();
    /**
     * Elapsed-realtime stamp of each interstitial's last successful load; absent while a load is
     * pending or after a failure.
     */
    private final Map<MoPubInterstitial, Long> mLoadTimes = new HashMap<MoPubInterstitial, Long>();
    /**
     * show retries a not-ready interstitial only when it is in here.
     */
    private final Set<MoPubInterstitial> mFailedLoads = new HashSet<MoPubInterstitial>();
    /**
     * True from a show until dismissal, a load failure while the timeout is pending, or the
     * timeout itself.
     */
    private boolean mBusy;
    /**
     * Pending give-up task of the current show; null when none, so the callbacks know whether to
     * cancel it.
     */
    private Runnable mShowTimeout;

    public MoPubGlu(AAdsPlatformEnvironment platformEnvironment, Looper looper, String defaultAdUnit,
                    Map<String, String> placementToAdUnit, Map<String, Object> localExtras, AdTimer busyTimer,
                    long showTimeoutMs, long expirationTimeoutMs) {
        mPlatformEnvironment = platformEnvironment;
        mHandler = new Handler(looper);
        mDefaultAdUnit = defaultAdUnit;
        mPlacementToAdUnit = new HashMap<String, String>(placementToAdUnit);
        mLocalExtras = new HashMap<String, Object>(localExtras);
        mBusyTimer = busyTimer;
        mShowTimeoutMs = showTimeoutMs;
        mExpirationTimeoutMs = expirationTimeoutMs;
    }

    /**
     * Asks the MoPubGlu that init registered to show the placement.
     */
    public static void broadcastShow(Context context, String placement) {
        LocalBroadcastManagerEventBus.getInstance(context).publish(new Intent(ACTION_SHOW).putExtra(KEY_PLACEMENT, placement));
    }

    public void init() {
        // Posted so the interstitials are built and loaded on the given looper, like every show.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String adUnit : mPlacementToAdUnit.values()) {
                    interstitial(adUnit);
                }
                if (mDefaultAdUnit != null) {
                    interstitial(mDefaultAdUnit);
                }
            }
        });
        // Subscribed with this instance as the key; the receiver only reads the extra and hands
        // show to the handler.
        LocalBroadcastManagerEventBus.getInstance(mPlatformEnvironment.getCurrentActivity()).subscribe(this,
                new Subscriber() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String placement = intent.getStringExtra(KEY_PLACEMENT);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                show(placement);
                            }
                        });
                    }
                }, new IntentFilter(ACTION_SHOW));
    }

    private MoPubInterstitial interstitial(String adUnit) {
        MoPubInterstitial interstitial = mInterstitials.get(adUnit);
        if (interstitial == null) {
            interstitial = new MoPubInterstitial(mPlatformEnvironment.getCurrentActivity(), adUnit);
            interstitial.setLocalExtras(mLocalExtras);
            interstitial.setInterstitialAdListener(this);
            mInterstitials.put(adUnit, interstitial);
            // A new interstitial starts loading at once, so a first show may find it not ready.
            load(interstitial);
        }
        return interstitial;
    }

    private void load(MoPubInterstitial interstitial) {
        // Clearing the old stamp and failure mark first makes the expiry and retry checks judge
        // only this new load.
        mLoadTimes.remove(interstitial);
        mFailedLoads.remove(interstitial);
        interstitial.load();
    }

    private void show(String placement) {
        final String adUnit = Common.get(mPlacementToAdUnit, placement, mDefaultAdUnit);
        if (adUnit == null) {
            mLog.warn("No ad unit for {}", placement);
            return;
        }
        // Busy until the shown ad is dismissed; the timer ends a busy state that never ends.
        if (mBusy && !mBusyTimer.canShow(BUSY)) {
            mLog.info("MoPub is busy - {} not shown", placement);
            return;
        }
        final MoPubInterstitial interstitial = interstitial(adUnit);
        final Long loadTime = mLoadTimes.get(interstitial);
        // A missing stamp means no successful load yet and falls through to the readiness check;
        // with a 3600000 ms expiry, a load stamped at 1000 is reloaded instead of shown from
        // 3601001 on.
        if (loadTime != null && SystemClock.elapsedRealtime() - loadTime > mExpirationTimeoutMs) {
            mLog.info("Ad for {} expired - reload", adUnit);
            load(interstitial);
            return;
        }
        if (!interstitial.isReady()) {
            mLog.info("Ad for {} not ready", adUnit);
            // Only a failed load is retried; this request is dropped either way and must be sent
            // again.
            if (mFailedLoads.contains(interstitial)) {
                load(interstitial);
            }
            return;
        }
        mBusy = true;
        mBusyTimer.onShown(BUSY);
        interstitial.show();
        mShowTimeout = new Runnable() {
            @Override
            public void run() {
                mLog.warn("Ad for {} not shown in time - give up", adUnit);
                mShowTimeout = null;
                mBusy = false;
                load(interstitial);
            }
        };
        // If neither shown nor failed arrives within mShowTimeoutMs, the task clears busy and
        // reloads the interstitial.
        mHandler.postDelayed(mShowTimeout, mShowTimeoutMs);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        mLoadTimes.put(interstitial, SystemClock.elapsedRealtime());
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        mLog.warn("Failed to load an interstitial: {}", errorCode);
        mFailedLoads.add(interstitial);
        // A failure while a show is pending ends that show by cancelling its timeout and clearing
        // busy; otherwise only the failure mark remains for the next show.
        if (mShowTimeout != null) {
            mHandler.removeCallbacks(mShowTimeout);
            mShowTimeout = null;
            mBusy = false;
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // Cancels the give-up task but leaves busy set until dismissal.
        if (mShowTimeout != null) {
            mHandler.removeCallbacks(mShowTimeout);
            mShowTimeout = null;
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        mBusy = false;
        // Reloading right after dismissal gives the next show a fresh ad.
        load(interstitial);
    }
}
