/*
 * Stand-in for AppLovin's rewarded video: loads at once and, shown, plays to its end at once
 * without UI, answering on the main looper. A click is reported only when a test sets clickOnShow.
 */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Collections;

public class AppLovinIncentivizedInterstitial {

    public static boolean clickOnShow;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAd loaded;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = new AppLovinAd() {
                };
                listener.adReceived(loaded);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return loaded != null;
    }

    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = loaded;
        loaded = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                playbackListener.videoPlaybackBegan(ad);
                if (clickOnShow) {
                    clickListener.adClicked(ad);
                }
                // The reward response is always an empty map here, whereas the real SDK passes the
                // server's validation response with the reward's currency and amount.
                rewardListener.userRewardVerified(ad, Collections.emptyMap());
                playbackListener.videoPlaybackEnded(ad, 100, true);
                displayListener.adHidden(ad);
            }
        });
    }
}
