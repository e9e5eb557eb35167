/*
 * Keeps one process-wide event bus on Android's LocalBroadcastManager: callers subscribe under a
 * key with an IntentFilter, publish Intents, and unsubscribe by key. Subscriptions live in an
 * immutable State whose WeakHashMap is copied on each change and swapped under a lock, while
 * receiver registration with the broadcast manager happens outside that lock. Each subscription is
 * wrapped in a receiver that holds only weak references, so once its key or subscriber is
 * collected the next delivery unregisters it. getInstance(Context) must run before the no-argument
 * getInstance.
 */
package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalBroadcastManagerEventBus implements EventBus {

    private static final Object INSTANCE_LOCK = new Object();

    private static volatile LocalBroadcastManagerEventBus sInstance;

    /**
     * Double-checked locking on the volatile field builds the bus once; only the context of the
     * first call is used, and later contexts are ignored.
     */
    public static LocalBroadcastManagerEventBus getInstance(Context context) {
        Common.require(context != null, "context == null");
        if (sInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (sInstance == null) {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * @return the singleton event bus
     * @throws IllegalStateException if {@link #getInstance(android.content.Context)} is not yet called
     */
    public static EventBus getInstance() {
        EventBus ret = sInstance;
        if (ret == null) {
            throw new IllegalStateException("Not configured");
        }
        return ret;
    }

    private final Object mStateLock = new Object();

    private final LocalBroadcastManager mLbm;

    private State mState;

    private LocalBroadcastManagerEventBus(Context context) {
        mLbm = LocalBroadcastManager.getInstance(context);
        mState = new State();
    }

    @Override
    public EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter) {
        // A null key, subscriber or filter makes the call a no-op; it still returns this for
        // chaining.
        if ((key != null) && (subscriber != null) && (filter != null)) {
            BroadcastReceiver receiver;
            synchronized (mStateLock) {
                SubscriberData data = mState.subscribers.get(key);
                if (data == null) {
                    receiver = new SubscriberAdapter(key, subscriber);
                    mState = mState.subscribe(key, subscriber, receiver);
                } else {
                    // A key already present keeps its first receiver and subscriber; the given
                    // subscriber is ignored and the existing receiver is registered again with the
                    // new filter.
                    receiver = data.broadcastReceiver;
                }
            }
            // Registration runs after the lock is released, so the lock guards only the state
            // swap.
            mLbm.registerReceiver(receiver, filter);
        }
        return this;
    }

    @Override
    public EventBus unsubscribe(Object key) {
        if (key != null) {
            Map<Object, SubscriberData> subscribers;
            synchronized (mStateLock) {
                // The old map is kept so the receiver can still be found after the key is gone
                // from the new state; a key never subscribed finds no data and nothing is
                // unregistered.
                subscribers = mState.subscribers;
                mState = mState.unsubscribe(key);
            }
            SubscriberData data = subscribers.get(key);
            if (data != null) {
                doUnsubscribe(data.broadcastReceiver);
            }
        }
        return this;
    }

    @Override
    public EventBus publish(Intent intent) {
        if (intent != null) {
            mLbm.sendBroadcast(intent);
        }
        return this;
    }

    private void doUnsubscribe(BroadcastReceiver receiver) {
        mLbm.unregisterReceiver(receiver);
    }

    /**
     * Subscribe and unsubscribe return a new State over a copied map and never change this one, so
     * a map read under the lock stays valid after the lock is released.
     */
    private static class State {

        /**
         * Weak keys let an entry vanish once its key is no longer reachable elsewhere.
         */
        public final Map<Object, SubscriberData> subscribers;

        public State() {
            subscribers = new WeakHashMap<>();
        }

        private State(Map<Object, SubscriberData> subscribers) {
            this.subscribers = subscribers;
        }

        public State subscribe(Object key, Subscriber subscriber, BroadcastReceiver receiver) {
            Map<Object, SubscriberData> newSubscribers = cloneSubscribers();
            newSubscribers.put(key, new SubscriberData(subscriber, receiver));
            return new State(newSubscribers);
        }

        public State unsubscribe(Object key) {
            State ret = this;
            // Removing an absent key returns this same State and skips the copy.
            if (subscribers.containsKey(key)) {
                Map<Object, SubscriberData> recs = cloneSubscribers();
                recs.remove(key);
                ret = new State(recs);
            }
            return ret;
        }

        private Map<Object, SubscriberData> cloneSubscribers() {
            return new WeakHashMap<>(subscribers);
        }
    }

    private static class SubscriberData {

        public final Subscriber subscriber;
        public final BroadcastReceiver broadcastReceiver;

        public SubscriberData(Subscriber subscriber, BroadcastReceiver broadcastReceiver) {
            this.subscriber = subscriber;
            this.broadcastReceiver = broadcastReceiver;
        }
    }

    /**
     * This class's purpose is twofold:
     * <ol>
     * <li>Hide the distinction between an Android {@link BroadcastReceiver} and a {@link Subscriber}.</li>
     * <li>Support garbage collection of subscriptions by referencing a weak key.  When the key
     * is garbage collected, then the broadcast receiver is de-registered, too.</li>
     * </ol>
     */
    private class SubscriberAdapter extends BroadcastReceiver {

        private final Logger mLog = LoggerFactory.getLogger(getClass());

        private final Reference<Object> mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(Object key, Subscriber subscriber) {
            mKey = new WeakReference<>(key);
            mSubscriber = new WeakReference<>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Subscriber subscriber = mSubscriber.get();
            // Either reference being cleared means the subscription is dead; the adapter then
            // unregisters itself, which it can do because as an inner class it reaches the bus's
            // broadcast manager.
            if ((subscriber != null) && (mKey.get() != null)) {
                subscriber.onReceive(context, intent);
            } else {
                mLog.debug("Key has been garbage collected - release {}", this);
                doUnsubscribe(this);
            }
        }
    }
}
