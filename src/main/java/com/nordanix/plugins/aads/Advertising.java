/*
 * Decides on each request whether an interstitial may be shown and routes it to one of two
 * presenters, and dispatches the offer wall to one of two named backends. The gate reads run-count
 * and total-session-duration from the shared preferences. It compares them, and the time since
 * mLastResume, against the three thresholds from the constructor. init and onResume reset
 * mLastResume.
 */
package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interstitials and the offer wall for the game. An interstitial is shown only to a player who has
 * run the app minRunCount times, played totalSessionDelayMs in all and sinceResumeDelayMs since the
 * last resume.
 */
public class Advertising {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final Context mContext;
    private final SharedPreferences mGluShared;
    private final String mOfferWallAdvertizer;
    private final InterstitialPresenter mDefaultInterstitial;
    private final InterstitialPresenter mAdInterstitial;
    private final Collection<String> mAdPlacements;
    private final int mMinRunCount;
    private final long mSinceResumeDelayMs;
    private final long mTotalSessionDelayMs;
    /**
     * Volatile, so a time written by onResume is seen by showInterstitial on any thread.
     */
    private volatile long mLastResume;

    public Advertising(Context context, SharedPreferences glushared, String offerWallAdvertizer,
                       InterstitialPresenter defaultInterstitial, InterstitialPresenter adInterstitial,
                       Collection<String> adPlacements, boolean debug, int minRunCount, long sinceResumeDelayMs,
                       long totalSessionDelayMs) {
        mLog.trace("ctor({}, {}, {}, {}, {})", offerWallAdvertizer, adPlacements, debug, minRunCount, sinceResumeDelayMs);
        mContext = context.getApplicationContext();
        mGluShared = glushared;
        mOfferWallAdvertizer = offerWallAdvertizer;
        mDefaultInterstitial = defaultInterstitial;
        mAdInterstitial = adInterstitial;
        // Copied into a HashSet, so later changes to the caller's collection don't affect routing
        // and each lookup is constant-time.
        mAdPlacements = new HashSet<String>(adPlacements);
        mMinRunCount = minRunCount;
        mSinceResumeDelayMs = sinceResumeDelayMs;
        mTotalSessionDelayMs = totalSessionDelayMs;
    }

    public void init() {
        onResume();
    }

    public void onResume() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // setting the device clock can't skew the since-resume delay.
        mLastResume = SystemClock.elapsedRealtime();
    }

    /**
     * @return whether the interstitial was handed to its presenter.
     */
    public boolean showInterstitial(String placement) {
        final int runCount = mGluShared.getInt("run-count", 0);
        // total-session-duration is kept in seconds.
        final long totalSessionMs = 1000L * mGluShared.getLong("total-session-duration", 0);
        final long sinceResumeMs = SystemClock.elapsedRealtime() - mLastResume;
        // All three thresholds must be met: with minRunCount 3 and a run count of 2 nothing is
        // shown, whatever the timings.
        if (runCount < mMinRunCount || totalSessionMs < mTotalSessionDelayMs || sinceResumeMs < mSinceResumeDelayMs) {
            mLog.debug("Not showing {}: run count {}, total session {} ms, since resume {} ms", placement, runCount,
                    totalSessionMs, sinceResumeMs);
            return false;
        }
        (mAdPlacements.contains(placement) ? mAdInterstitial : mDefaultInterstitial).show(placement);
        return true;
    }

    public void launchOfferWall() {
        // TextUtils.equals accepts a null advertizer, which matches neither name and reaches the
        // warning branch.
        if (TextUtils.equals(mOfferWallAdvertizer, "tapjoy")) {
            TapjoyGlu.launch();
        } else if (TextUtils.equals(mOfferWallAdvertizer, "sponsorpay")) {
            LocalBroadcastManagerEventBus.getInstance(mContext).publish(new Intent(SponsorPay.ACTION_LAUNCH_OFFER_WALL));
        } else {
            mLog.warn("Unknown offer wall advertizer {}", mOfferWallAdvertizer);
        }
    }
}
