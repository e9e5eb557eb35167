package com.nordanix.plugins.aads;

import rx.Observable;

/**
 * Loads and shows the ads of one network.
 */
public interface IPlacementManager {

    /**
     * Emits one opaque loaded ad, then completes, or errors.
     */
    Observable<Object> preload(String placement);

    /**
     * Takes what preload emitted; emits 10 when displayed and 30 on a click, completes when
     * dismissed.
     */
    Observable<Integer> show(Object loaded);
}
