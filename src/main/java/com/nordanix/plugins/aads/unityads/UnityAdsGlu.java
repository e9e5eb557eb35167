/*
 * Adapts Unity Ads to the placement and reward interfaces. init registers one listener that routes
 * SDK events by zone: readiness and load errors resolve the subscriber waiting in mLoading, while
 * start and finish drive the single showing subscriber. preload maps the placement to a zone and
 * emits a placement and zone pair. show takes that pair, plays the zone and remembers the
 * placement, so a finished video that was not skipped publishes that placement's reward. Results
 * arrive only once init has registered the listener.
 */
package com.nordanix.plugins.aads.unityads;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.util.Tuple2;
import com.nordanix.plugins.astats.util.Common;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Unity Ads' rewarded videos: a placement plays its zone's video, and a video that is not skipped
 * pays the placement's reward (or the default).
 */
public class UnityAdsGlu implements IPlacementManager, IRewardManager, IDestroyable {

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Reward mDefaultReward;
    private final Map<String, Reward> mPlacementToReward;
    private final String mUserId;
    private final boolean mDebug;
    private final IPlacementMapper mMapper;
    private final Subject<Reward, Reward> mRewards = PublishSubject.create();
    /**
     * One waiting load per zone; a later preload of the same zone replaces the entry, and the
     * entry is removed when it resolves.
     */
    private final Map<String, Subscriber<? super Object>> mLoading = new ConcurrentHashMap<String, Subscriber<? super Object>>();
    /**
     * Only one show is tracked; a new show replaces it.
     */
    private volatile Subscriber<? super Integer> mShowing;
    private volatile String mShowingPlacement;

    public UnityAdsGlu(AAdsPlatformEnvironment platformEnvironment, String defaultZone,
                       Map<String, String> placementToZone, Reward defaultReward,
                       Map<String, Reward> placementToReward, String userId, boolean debug) {
        mPlatformEnvironment = platformEnvironment;
        mDefaultReward = defaultReward;
        mPlacementToReward = new HashMap<String, Reward>(placementToReward);
        mUserId = userId;
        mDebug = debug;
        mMapper = new PlacementMapper(placementToZone, defaultZone);
    }

    public void init(String gameId) {
        UnityAds.init(mPlatformEnvironment.getCurrentActivity(), gameId, mDebug, mUserId, new UnityAds.Listener() {
            @Override
            public void onReady(String zone) {
                // Removing the entry resolves each load at most once; readiness for a zone with no
                // waiting load is ignored.
                final Subscriber<? super Object> subscriber = mLoading.remove(zone);
                if (subscriber != null) {
                    subscriber.onNext(zone);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onStart(String zone) {
                final Subscriber<? super Integer> subscriber = mShowing;
                if (subscriber != null) {
                    subscriber.onNext(10);
                }
            }

            @Override
            public void onFinish(String zone, boolean skipped) {
                final Subscriber<? super Integer> subscriber = mShowing;
                // Cleared before emitting so a later start or finish does not reach this
                // subscriber.
                mShowing = null;
                if (!skipped) {
                    // Reward of the placement last shown, else the default; a null result pays
                    // nothing, and a skipped video never pays.
                    final Reward reward = Common.get(mPlacementToReward, mShowingPlacement, mDefaultReward);
                    if (reward != null) {
                        mRewards.onNext(reward);
                    }
                }
                if (subscriber != null) {
                    subscriber.onCompleted();
                }
            }

            @Override
            public void onError(String zone, String message) {
                // Only a waiting load receives the error; a show in progress is left to its finish
                // event.
                final Subscriber<? super Object> subscriber = mLoading.remove(zone);
                if (subscriber != null) {
                    subscriber.onError(new Exception(message));
                }
            }
        });
    }

    public IPlacementMapper placementMapper() {
        return mMapper;
    }

    @Override
    public Observable<Object> preload(final String placement) {
        final String zone = (String) mMapper.mapPlacement(placement);
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Registered before UnityAds.load so an early readiness callback finds it.
                mLoading.put(zone, subscriber);
                UnityAds.load(zone);
            }
        }).map(new Func1<Object, Object>() {
            @Override
            public Object call(Object zone) {
                return new Tuple2<String, String>(placement, (String) zone);
            }
        });
    }

    @Override
    public Observable<Integer> show(final Object loaded) {
        @SuppressWarnings("unchecked")
        final Tuple2<String, String> placementAndZone = (Tuple2<String, String>) loaded;
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // Placement and subscriber are set before UnityAds.show, so the start and finish
                // callbacks find them.
                mShowingPlacement = placementAndZone._1;
                mShowing = subscriber;
                UnityAds.show(placementAndZone._2);
            }
        });
    }

    @Override
    public Observable<Reward> getRewards() {
        return mRewards;
    }

    @Override
    public void confirmReward(Reward reward) {
    }

    @Override
    public void destroy() {
        // Waiting and showing subscribers are dropped without being signalled.
        mLoading.clear();
        mShowing = null;
    }
}
