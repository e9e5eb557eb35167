/*
 * Stream of rewards an ad network grants, plus a hook to confirm each one.
 */
package com.nordanix.plugins.aads;

import rx.Observable;

public interface IRewardManager {

    Observable<Reward> getRewards();

    void confirmReward(Reward reward);
}
