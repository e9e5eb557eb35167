/*
 * Bridges AdColony into the plugin's placement and reward interfaces. init configures the network
 * with every known zone and installs a reward listener, and videos() then loads and plays a
 * placement's zone. onVideoStarted records which placement is playing. When AdColony grants a
 * reward, the listener looks up that placement's currency and publishes a SimpleReward on the
 * rewards subject. destroy removes the reward listener.
 */
package com.nordanix.plugins.aads.adcolony;

import com.adcolony.AdColony;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.video.EmptyCallbacks;
import com.nordanix.plugins.astats.util.Common;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * AdColony's rewarded videos. As the adapter's callbacks it learns which placement is playing, so
 * that the reward the network grants for a zone is paid in that placement's currency.
 */
public class AdColonyManager extends EmptyCallbacks implements IRewardManager, IDestroyable {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAppId;
    private final String mDefaultZone;
    private final Map<String, String> mPlacementToZone;
    private final String mDefaultCurrency;
    private final Map<String, String> mPlacementToCurrency;
    private final String mCustomId;
    private final String mStore;
    private final IPlacementMapper mMapper;
    /**
     * Hot subject: subscribers to getRewards see only rewards granted after they subscribe.
     */
    private final Subject<Reward, Reward> mRewards = PublishSubject.create();
    /**
     * Written by onVideoStarted and read by the reward listener, which may run on another thread,
     * hence volatile; null until the first start.
     */
    private volatile String mPlayingPlacement;

    public AdColonyManager(AAdsPlatformEnvironment platformEnvironment, String appId, String defaultZone,
                           Map<String, String> placementToZone, String defaultCurrency,
                           Map<String, String> placementToCurrency, String customId, String store) {
        mPlatformEnvironment = platformEnvironment;
        mAppId = appId;
        mDefaultZone = defaultZone;
        // Copies mean later changes to the caller's maps do not reach this manager; the mapper is
        // built from the zone copy.
        mPlacementToZone = new HashMap<String, String>(placementToZone);
        mDefaultCurrency = defaultCurrency;
        mPlacementToCurrency = new HashMap<String, String>(placementToCurrency);
        mCustomId = customId;
        mStore = store;
        mMapper = new PlacementMapper(mPlacementToZone, mDefaultZone);
    }

    /**
     * Configures the network with the app id, store, custom id and every zone.
     */
    public void init() {
        // The set drops zones shared by several placements and keeps map order, adding the default
        // last unless already present; for a→z1, b→z1 and default z2 the network gets [z1, z2].
        final Set<String> zones = new LinkedHashSet<String>(mPlacementToZone.values());
        if (mDefaultZone != null) {
            zones.add(mDefaultZone);
        }
        AdColony.configure(mPlatformEnvironment.getCurrentActivity(), mAppId, mStore, mCustomId,
                zones.toArray(new String[zones.size()]));
        AdColony.setRewardListener(new AdColony.RewardListener() {
            @Override
            public void onReward(String zone, int amount) {
                // Read once so the null check and the lookup see the same placement; the zone
                // argument is only logged, and the amount is passed on as the network gives it.
                final String placement = mPlayingPlacement;
                final String currency = placement != null
                        ? Common.get(mPlacementToCurrency, placement, mDefaultCurrency) : mDefaultCurrency;
                mLog.debug("onReward({}, {}) for {}", zone, amount, placement);
                // The currency becomes the reward's item, e.g. a placement whose currency is gems
                // yields SimpleReward(adcolony, amount, gems).
                mRewards.onNext(new SimpleReward("adcolony", amount, currency));
            }
        });
    }

    /**
     * Placement to zone; the default zone when unmapped.
     */
    public IPlacementMapper videosMapper() {
        return mMapper;
    }

    /**
     * Preloads and plays a placement's zone video: 10 when it starts, completion when it closes.
     */
    public IPlacementManager videos() {
        return new IPlacementManager() {
            @Override
            public Observable<Object> preload(final String placement) {
                // The zone is resolved when preload is called, not on subscribe; each subscription
                // then starts its own load.
                final String zone = (String) mMapper.mapPlacement(placement);
                return Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(final Subscriber<? super Object> subscriber) {
                        AdColony.load(zone, new AdColony.LoadListener() {
                            @Override
                            public void onLoaded(String zone) {
                                // Emits the zone AdColony reports, which show later casts back to
                                // String and plays.
                                subscriber.onNext(zone);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onFailed(String zone) {
                                // A subscriber gets either one zone then completion, or this
                                // error.
                                subscriber.onError(new Exception("No video in zone " + zone));
                            }
                        });
                    }
                });
            }

            @Override
            public Observable<Integer> show(final Object loaded) {
                return Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(final Subscriber<? super Integer> subscriber) {
                        // Nothing plays until subscription; show never errors and emits no click
                        // value, only 10 on start and completion on close.
                        AdColony.play((String) loaded, new AdColony.PlayListener() {
                            @Override
                            public void onStarted(String zone) {
                                subscriber.onNext(10);
                            }

                            @Override
                            public void onClosed(String zone) {
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        };
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        // Overwritten on every start and never cleared, so a later reward is credited to the most
        // recently started placement.
        mPlayingPlacement = placement;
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
        // After this AdColony rewards no longer reach mRewards, and its subscribers are not
        // completed.
        AdColony.setRewardListener(null);
    }
}
