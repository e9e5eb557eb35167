/*
 * Preloads AppLovin incentivized interstitials and shows them, with each step exposed as an RxJava
 * Observable, and republishes rewards for fully watched videos on a shared subject. Both preload
 * and show wait for the first value of the SDK Observable before doing any work. preload emits an
 * AppLovinPlacement that pairs the loaded ad with a copy of the reward mapped to the placement id,
 * or the default reward. show takes that object back, plays the ad, emits 10 when it is displayed
 * and 30 on each click, and completes when the ad is hidden. Rewards do not flow through show's
 * stream; they reach getRewards subscribers when playback ends fully watched.
 */
package com.nordanix.plugins.aads.applovin;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.astats.util.Common;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class AppLovinVideos implements IPlacementManager, IPlacementMapper, IRewardManager {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /**
     * Holds a preloaded ad together with the reward
     * granted when its video is fully watched.
     */
    private static class AppLovinPlacement {
        public final AppLovinIncentivizedInterstitial ad;
        public final Reward reward;

        public AppLovinPlacement(AppLovinIncentivizedInterstitial ad, Reward reward) {
            this.ad = ad;
            this.reward = reward;
        }
    }

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    /**
     * Only the first SDK emission is kept, so every preload or show subscription waits for one SDK
     * value and then proceeds; if the source completes empty, first() signals an error instead.
     */
    private final Observable<AppLovinSdk> mSdk;
    /**
     * A PublishSubject replays nothing, so a listener sees only rewards emitted after it
     * subscribed.
     */
    private final Subject<Reward, Reward> mRewards;
    private final Reward mDefaultReward;
    private final Map<String, Reward> mPlacementToReward;

    public AppLovinVideos(
            AAdsPlatformEnvironment platformEnvironment,
            Observable<AppLovinSdk> sdk,
            Reward defaultReward,
            Map<String, Reward> placementToReward) {
        mPlatformEnvironment = platformEnvironment;
        // The ads are built with the application context, while show uses whichever activity is
        // current when it is subscribed; a current activity must exist at construction.
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();

        mSdk = sdk.first();
        mRewards = PublishSubject.create();
        mDefaultReward = defaultReward;

        // The entries are copied into a private map, so later changes to the caller's map are not
        // seen.
        mPlacementToReward = new ArrayMap<>();
        mPlacementToReward.putAll(placementToReward);
    }

    /**
     * @return the same placement for any {@code id}
     */
    @Override
    public Object mapPlacement(String id) {
        // Every id maps to this one constant string; per-placement rewards are instead looked up
        // in doPreload from the raw id.
        return "there-is-just-one";
    }

    @Override
    public Observable<Reward> getRewards() {
        // Rewards from every shown placement arrive here, whether or not anyone is still
        // subscribed to the show that produced them.
        return mRewards;
    }

    @Override
    public void confirmReward(final Reward reward) {
    }

    @Override
    public Observable<Object> preload(final String id) {
        // The SDK value itself is unused; the flatMap only delays preloading until the SDK is
        // available, and each subscription starts a fresh load.
        return mSdk.flatMap(new Func1<AppLovinSdk, Observable<Object>>() {
            @Override
            public Observable<Object> call(AppLovinSdk sdk) {
                return doPreload(id);
            }
        });
    }

    @Override
    public Observable<Integer> show(final Object placement) {
        return mSdk.flatMap(new Func1<AppLovinSdk, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(AppLovinSdk sdk) {
                return doShow(placement);
            }
        });
    }

    /**
     * The Observable is cold: each subscriber gets its own newly created ad and its own load.
     */
    private Observable<Object> doPreload(final String placement) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                final AppLovinIncentivizedInterstitial ad =
                        AppLovinIncentivizedInterstitial.create(mContext);
    
                // mDefaultReward is passed as the fallback; a null result leaves the placement
                // without a reward, so a full watch then emits nothing.
                Reward mappedReward = Common.get(mPlacementToReward, placement, mDefaultReward);
                // Each placement gets its own SimpleReward built from the source, amount and item
                // of the mapped reward.
                final SimpleReward reward = mappedReward != null
                        ? new SimpleReward(mappedReward.getSource(),
                                           mappedReward.getAmount(),
                                           mappedReward.getItem()) : null;
                final AppLovinPlacement pl = new AppLovinPlacement(ad, reward);
    
                // Unsubscribing does not cancel the load; results that arrive after it are simply
                // dropped.
                ad.preload(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(pl);
                            subscriber.onCompleted();
                        }
                    }
    
                    @Override
                    public void failedToReceiveAd(int error) {
                        if (!subscriber.isUnsubscribed()) {
                            // The SDK error code goes into the message, so error 5 produces
                            // "Error=5".
                            subscriber.onError(new Exception("Error=" + error));
                        }
                    }
                });
            }
        });
    }

    private Observable<Integer> doShow(final Object placement) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                // placement must be the AppLovinPlacement emitted by preload; the string from
                // mapPlacement does not pass this cast.
                final AppLovinPlacement pl = (AppLovinPlacement) placement;
        
                // Readiness is checked once, at subscription. An ad that is not loaded fails at
                // once and is never shown.
                if (pl.ad.isAdReadyToDisplay()) {
                    pl.ad.show(mPlatformEnvironment.getCurrentActivity(),
                              new AppLovinAdRewardListener() {
                            // All reward-validation callbacks are ignored; a reward depends only
                            // on playback ending fully watched.
                            @Override
                            public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
                            }
        
                            @Override
                            public void userOverQuota(AppLovinAd appLovinAd, Map map) {
                            }
        
                            @Override
                            public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
                            }
        
                            @Override
                            public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
                            }
        
                            @Override
                            public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
                            }
                    }, new AppLovinAdVideoPlaybackListener() {
                        @Override
                        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                        }
        
                        @Override
                        public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean wasFullyWatched) {
                            mLog.trace("videoPlaybackEnded({}, {}, {})", appLovinAd, v, wasFullyWatched);
        
                            // The reward is pushed to mRewards even if show's subscriber has gone,
                            // so the user is not left without a reward earned by watching.
                            if (wasFullyWatched) {
                                if (pl.reward != null) {
                                    mRewards.onNext(pl.reward);
                                }
                            }
                        }
        
                    }, new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            if (!subscriber.isUnsubscribed()) {
                                // displayed event
                                subscriber.onNext(10);
                            }
                        }
        
                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            if (!subscriber.isUnsubscribed()) {
                                // A typical stream is therefore 10, then zero or more 30s, then
                                // completion when the ad is closed.
                                subscriber.onCompleted();
                            }
                        }
                    }, new AppLovinAdClickListener() {
                                @Override
                                public void adClicked(AppLovinAd appLovinAd) {
                                    if (!subscriber.isUnsubscribed()) {
                                        // clicked event
                                        subscriber.onNext(30);
                                    }
                                }
                            });
                } else {
                    subscriber.onError(new IllegalStateException("Not ready"));
                }
            }
        });
    }
}
