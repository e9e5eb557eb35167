/*
 * Loads and shows Facebook Audience Network interstitials as RxJava Observables and adds a
 * local-broadcast entry point that triggers them. preload maps a placement name to an ad unit id
 * through the injected mapper, creates and loads an InterstitialAd on the main thread, and emits
 * an InterstitialData that holds the loaded ad plus a subject carrying its later events. show
 * takes that object, shows the ad and relays 10 on display and 30 on click until dismissal, then
 * destroys the ad when the stream ends. init registers a receiver that runs preload and then show
 * for each broadcast placement, destroy unregisters it, and init also resets the SDK test device
 * list.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class FacebookAds implements IPlacementManager, IPlacementMapper, IDestroyable {
    private final Logger mLog = LoggerFactory.getLogger(FacebookAds.class);

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    private final IPlacementMapper mMapper;
    private final String mTestDeviceId;

    public FacebookAds(AAdsPlatformEnvironment platformEnvironment,
                       String testDeviceId,
                       IPlacementMapper placementMapper) {
        mLog.trace("ctor({}, {}, {})", platformEnvironment, testDeviceId, placementMapper);

        // testDeviceId is not checked; null or empty means no test device in init.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(placementMapper != null, "placementMapper == null");

        mPlatformEnvironment = platformEnvironment;
        // A current activity must exist at construction; only its application context is kept
        // here.
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();

        mMapper = placementMapper;
        mTestDeviceId = testDeviceId;
    }

    /**
     * The intent goes through the local event bus, where it reaches instances that subscribed in
     * init.
     */
    public static void broadcastShow(Context context, String placement) {
        FacebookAdsBroadcastReceiver.sendShow(context, placement);
    }

    public synchronized void init() {
        mLog.trace("init()");

        // The subscription is keyed by this instance, which lets destroy remove it with the same
        // key.
        LocalBroadcastManagerEventBus.getInstance(mContext).subscribe(
                this,
                new FacebookAdsBroadcastReceiver(this),
                new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));

        // Test devices are an SDK-wide setting, so clearing first drops any device left by an
        // earlier instance before this one is added.
        AdSettings.clearTestDevices();
        if (!TextUtils.isEmpty(mTestDeviceId)) {
            AdSettings.addTestDevice(mTestDeviceId);
        }
    }

    @Override
    public synchronized void destroy() {
        mLog.trace("destroy()");

        LocalBroadcastManagerEventBus.getInstance(mContext).unsubscribe(this);
    }

    @Override
    public Observable<Object> preload(final String id) {
        // The mapping runs when preload is called, not at subscription, and the mapper must return
        // a String; a null mapping yields an error stream at once.
        final String adId = (String) mapPlacement(id);
        if (adId != null) {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(final Subscriber<? super Object> subscriber) {
                    // Each subscription creates and loads a new ad, bound to whichever activity is
                    // current at that moment.
                    final InterstitialAd ad =
                        new InterstitialAd(mPlatformEnvironment.getCurrentActivity(), adId);
                    ad.setAdListener(new InterstitialAdListenerImpl(subscriber));
                    ad.loadAd();
                }
            }).subscribeOn(AndroidSchedulers.mainThread());
        } else {
            return Observable.error(new IllegalArgumentException("No mapping for " + id));
        }
    }

    @Override
    public Observable<Integer> show(final Object placement) {
        // Observable.using calls the disposer when the events stream terminates or is
        // unsubscribed, so the ad is destroyed after dismissal, after an error, or after a
        // not-ready failure; each loaded placement can be shown only once.
        return Observable.using(
            new Func0<InterstitialData>() {
                @Override
                public InterstitialData call() {
                    return (InterstitialData) placement;
                }
            },
            new Func1<InterstitialData, Observable<? extends Integer>>() {
                @Override
                public Observable<? extends Integer> call(InterstitialData data) {
                    final Observable<Integer> observable;
                    // placement must be the InterstitialData emitted by preload; anything else
                    // fails the cast in the resource factory.
                    if (data.ad.isAdLoaded()) {
                        data.ad.show();
                        observable = data.events;
                    } else {
                        observable = Observable.error(new Exception("Not ready"));
                    }

                    return observable;
                }
            },
            new Action1<InterstitialData>() {
                @Override
                public void call(InterstitialData data) {
                    // always dispose the InterstitialAd
                    data.ad.destroy();
                }
            });
    }

    @Override
    public Object mapPlacement(String placement) {
        // preload casts this result to String, so the injected mapper must return ad unit ids as
        // strings.
        return mMapper.mapPlacement(placement);
    }

    private static class InterstitialData {
        public final InterstitialAd ad;
        public final Observable<Integer> events;

        private InterstitialData(InterstitialAd ad, Observable<Integer> events) {
            this.ad = ad;
            this.events = events;
        }
    }

    private static class InterstitialAdListenerImpl implements InterstitialAdListener {
        private final Subscriber<? super Object> loadedSubscriber;
        /**
         * One subject is created per load and is shared by the load listener and the later show
         * stream.
         */
        private final Subject<Integer, Integer> events;

        private InterstitialAdListenerImpl(Subscriber<? super Object> loadedSubscriber) {
            this.loadedSubscriber = loadedSubscriber;
            this.events = PublishSubject.create();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // displayed event
            events.onNext(10);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            events.onCompleted();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Both streams get the same Throwable: during loading preload fails, and a show
            // already subscribed to the events fails too.
            final Throwable e = new Exception("Message: " + adError.getErrorMessage()
                                    + ", code: " + adError.getErrorCode());
            events.onError(e);
            loadedSubscriber.onError(e);
            // a failed ad is not used again
            ((InterstitialAd) ad).destroy();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // The Ad passed back is the InterstitialAd created in preload, handed to show together
            // with its events subject.
            loadedSubscriber.onNext(new InterstitialData((InterstitialAd) ad, events));
            loadedSubscriber.onCompleted();
        }

        @Override
        public void onAdClicked(Ad ad) {
            // clicked event
            events.onNext(30);
        }
    }

    private static class FacebookAdsBroadcastReceiver implements com.nordanix.plugins.astats.util.Subscriber {
        /**
         * The same action string is used to publish in sendShow and to filter in init.
         */
        public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";

        private static final String KEY_PLACEMENT = "placement";

        public static void sendShow(Context context, String placement) {
            LocalBroadcastManagerEventBus.getInstance(context)
                    .publish(new Intent(ACTION).putExtra(KEY_PLACEMENT, placement));
        }

        private final FacebookAds mAds;

        private FacebookAdsBroadcastReceiver(FacebookAds ads) {
            mAds = ads;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which is passed on to the mapper through preload.
            final String placement = intent.getStringExtra(KEY_PLACEMENT);
            // The placement is loaded first; show takes what preload emitted.
            mAds.preload(placement).flatMap(new Func1<Object, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(Object loaded) {
                    return mAds.show(loaded);
                }
            }).subscribe(Actions.empty(), new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    mAds.mLog.warn("Failed to show " + placement, e);
                }
            });
        }
    }
}
