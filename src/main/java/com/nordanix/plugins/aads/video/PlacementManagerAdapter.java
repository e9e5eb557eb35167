/*
 * Adapts a network's placement manager to the video manager interface. preload subscribes to the
 * manager's load and keeps the last loaded object per placement; show takes that object out and
 * plays it, turning the stream's events into start, click, failure and finish callbacks. A reward
 * subscription opened in the constructor marks the current show as rewarded, tells the callbacks
 * and confirms the reward back to the reward manager. destroy ends that subscription and the
 * optional destroyable.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Serves the placements its mapper maps through one network's placement manager: preload keeps
 * what was loaded, show plays it, and each reward is reported and confirmed.
 */
public class PlacementManagerAdapter extends BaseVideoAdsManager implements IDestroyable {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    private final IPlacementManager mManager;
    private final IPlacementMapper mMapper;
    private final IDestroyable mDestroyable;
    private final String mSource;
    /**
     * One loaded object per placement; a later preload of the same placement replaces it, and show
     * removes it, so each load plays at most once.
     */
    private final Map<String, Object> mLoaded = new ConcurrentHashMap<String, Object>();
    /**
     * Shared by the reward subscription and the current show: cleared when a show starts and set
     * by any reward that arrives afterwards.
     */
    private final AtomicBoolean mRewarded = new AtomicBoolean();
    /**
     * Kept so destroy can stop listening for rewards.
     */
    private final Subscription mRewardSubscription;

    /**
     * @param placementListener nullable; hears this adapter's video events (the network learns
     *                          which placement it shows).
     * @param destroyable       nullable; destroyed with this adapter.
     */
    public PlacementManagerAdapter(IPlacementManager manager, IPlacementMapper mapper,
                                   final IRewardManager rewardManager, Callbacks placementListener,
                                   IDestroyable destroyable, String source) {
        mManager = manager;
        mMapper = mapper;
        mDestroyable = destroyable;
        mSource = source;
        if (placementListener != null) {
            mCallbacks.add(placementListener);
        }
        // The subscription lives from construction until destroy and is not tied to any placement
        // or show.
        mRewardSubscription = rewardManager.getRewards().subscribe(new Action1<Reward>() {
            @Override
            public void call(Reward reward) {
                // The flag is set before the callbacks run, so a finish reported after this reward
                // sees completed as true; the reward is confirmed only after every callback has
                // heard it.
                mRewarded.set(true);
                mCallbacks.onVideoRewardReceived(reward);
                rewardManager.confirmReward(reward);
            }
        });
    }

    @Override
    public boolean servesPlacement(String placement) {
        // A placement is served when the mapper returns a non-null value for it.
        return mMapper.mapPlacement(placement) != null;
    }

    @Override
    public void preload(final String placement) {
        mLog.trace("preload({})", placement);
        // Every onNext overwrites the stored object, so the last value emitted is the one show
        // will play; the preload counts as done only on completion.
        mManager.preload(placement).subscribe(new Observer<Object>() {
            @Override
            public void onNext(Object loaded) {
                mLoaded.put(placement, loaded);
            }

            @Override
            public void onError(Throwable e) {
                mCallbacks.onVideoFailed(mSource, placement, e);
            }

            @Override
            public void onCompleted() {
                mCallbacks.onVideoPreloaded(mSource, placement);
            }
        });
    }

    @Override
    public void show(final String placement) {
        mLog.trace("show({})", placement);
        // Taking the object out means a second show of the same placement fails until it is
        // preloaded again, whatever the first show's outcome.
        final Object loaded = mLoaded.remove(placement);
        if (loaded == null) {
            // The early return leaves mRewarded untouched, and no show starts.
            mCallbacks.onVideoFailed(mSource, placement, new IllegalStateException("Not preloaded: " + placement));
            return;
        }
        // Clears the flag before subscribing, so a reward from an earlier show does not mark this
        // one as completed.
        mRewarded.set(false);
        mManager.show(loaded).subscribe(new Observer<Integer>() {
            @Override
            public void onNext(Integer event) {
                // Only events 10 and 30 reach the callbacks, as started and clicked; any other
                // value is dropped. A null event would throw on unboxing in this comparison.
                if (event == 10) {
                    mCallbacks.onVideoStarted(mSource, placement);
                } else if (event == 30) {
                    mCallbacks.onVideoClicked(mSource, placement);
                }
            }

            @Override
            public void onError(Throwable e) {
                mCallbacks.onVideoFailed(mSource, placement, e);
            }

            @Override
            public void onCompleted() {
                // The finish reports completed as whether a reward arrived since this show began.
                mCallbacks.onVideoFinished(mSource, placement, mRewarded.get());
            }
        });
    }

    @Override
    public void destroy() {
        // Stops reward handling first; the destroyable is optional and is skipped when null.
        mRewardSubscription.unsubscribe();
        if (mDestroyable != null) {
            mDestroyable.destroy();
        }
    }
}
