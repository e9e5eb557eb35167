package com.nordanix.plugins.astats.util;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Delivers published intents to the subscribers whose filter matches them.
 */
public interface EventBus {

    /**
     * The key names the subscription that unsubscribe removes. Every call returns a bus, so calls
     * can be chained.
     */
    EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter);

    EventBus unsubscribe(Object key);

    EventBus publish(Intent intent);
}
