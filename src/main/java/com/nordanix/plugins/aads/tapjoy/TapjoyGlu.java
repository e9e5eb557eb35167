/*
 * Wraps the Tapjoy SDK behind static entry points. init checks the keys, starts one shared, cached
 * connection and connects the SDK's view and video notifiers to the video-ads callbacks. Later
 * calls either use the SDK singleton directly or chain onto the cached connection observable
 * through the TapjoyRx helpers, so they wait for, or reuse, that one connect result. User IDs and
 * pause/resume events travel through subjects that are combined with the connection. Earned points
 * are spent on the server, added up in shared preferences and reported through Callbacks until
 * clearPoints removes them. The static fields stay null until init runs, so the other calls depend
 * on it.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.Tuple2;
import com.nordanix.plugins.aads.video.EmptyCallbacks;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.android.lifecycle.LifecycleEvent;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class TapjoyGlu {
  public interface Callbacks {
    void onTapjoyPointsReceived(int amount);
  }

  /**
   * Preferences file and key that hold points already spent on the server but not yet cleared
   * through clearPoints.
   */
  private static final String SHAREDPREF_NAME = "aads";
  private static final String SHAREDPREF_KEY_TJ_PENDING = "tjpending";

  private static AAdsPlatformEnvironment sPlatformEnvironment;
  private static Context sContext;
  private static Callbacks sCallbacks;
  private static AdTimer sTimer;
  /**
   * Cached connection: the first subscriber starts the connect, and later subscribers get the same
   * instance or have the same error replayed.
   */
  private static Observable<TapjoyConnect> sInst;
  private static Subject<String, String> sUserId;
  private static Subject<LifecycleEvent, LifecycleEvent> sPauseResume;

  /**
   * True while a balance request is in flight, so repeated getPoints calls do not start a second
   * one.
   */
  private static boolean sGetPending;

  private static String sVideoAdPlacement;
  private static VideoAdsManager.Callbacks sVideoAdsCallbacks;

  /**
   * sShowingVideo is set only by showVideoAd, so SDK notifications are forwarded only for videos
   * this class started. The two flags after it gather the outcome until the ad view closes.
   */
  private static boolean sShowingVideo;
  private static boolean sVideoCompleted;
  private static boolean sVideoFailed;

  private static final Logger sLog = LoggerFactory.getLogger(TapjoyGlu.class);

  public static void init(AAdsPlatformEnvironment platformEnvironment,
                          Callbacks callbacks,
                          String appId,
                          String secretKey,
                          int interstitialTimeoutSeconds,
                          boolean useAdvertisingId) {
    sLog.trace("init({}, {}, {}, {}, {}, {})", platformEnvironment, callbacks, appId, "<hidden>", interstitialTimeoutSeconds, useAdvertisingId);

    // Both keys are required. Without them nothing is set up: sInst, sUserId and sPauseResume stay
    // null, and the methods that check them do nothing.
    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) {
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      sLog.warn("**********                WARNING                **********");
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      sLog.warn("Tapjoy is disabled, because no keys were passed in.");
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      sLog.warn("***********************************************************");
      return;
    }

    sPlatformEnvironment = platformEnvironment;
    sContext = sPlatformEnvironment.getCurrentActivity().getApplicationContext();
    sCallbacks = callbacks;
    // The timeout arrives in seconds and the timer takes milliseconds, so 30 becomes 30000.
    sTimer = new SimpleAdTimer(interstitialTimeoutSeconds * 1000);

    // No-op callbacks by default, so the notifiers can call sVideoAdsCallbacks without a null
    // check until setVideoAdsCallbacks replaces them.
    sVideoAdsCallbacks = EmptyCallbacks.INSTANCE;

    sLog.info("Tapjoy Version: {}", "10.2.2");
    TapjoyConnect.enableLogging(sLog.isDebugEnabled());

    final Hashtable<String,String> flags = new Hashtable<String,String>();
    // The flag is added only when the advertising ID is not wanted; otherwise the table is passed
    // empty.
    if (!useAdvertisingId) {
      flags.put("disable_advertising_id_check", "true");
    }

    sInst = TapjoyRx.requestTapjoyConnect(sPlatformEnvironment.getCurrentActivity(), appId, secretKey, flags)
        .doOnNext(new Action1<TapjoyConnect>() {
          @Override
          public void call(final TapjoyConnect tapjoy) {
            sLog.debug("Tapjoy has initialized");
            // Fetches the balance as soon as the connection exists, so points earned earlier are
            // reported.
            getPoints();

            tapjoy.setTapjoyViewNotifier(new TapjoyViewNotifier() {
              @Override
              public void viewWillOpen(int type) {
              }

              @Override
              public void viewDidOpen(int type) {
              }

              @Override
              public void viewWillClose(int type) {
              }

              @Override
              public void viewDidClose(int type) {
                // Skipped after a failure because onVideoFailed was already sent. Completion
                // counts only for the video view: type 3 after videoComplete reports true, and any
                // other type reports false.
                if (sShowingVideo && !sVideoFailed) {
                  // view type 3 is the video ad view
                  final boolean isVideo = type == 3;
                  sVideoAdsCallbacks.onVideoFinished(null, sVideoAdPlacement, isVideo ? sVideoCompleted : false);
                }

                // Resets the shared state for the next ad, even when the closed view was not a
                // video.
                sVideoAdPlacement = null;
                sVideoCompleted = false;
                sShowingVideo = false;
                sVideoFailed = false;
              }
            });

            tapjoy.setVideoNotifier(new TapjoyVideoNotifier() {
              @Override
              public void videoStart() {
                if (sShowingVideo) {
                  sVideoAdsCallbacks.onVideoStarted(null, sVideoAdPlacement);
                }
              }

              @Override
              public void videoError(int errorId) {
                if (sShowingVideo) {
                  sVideoFailed = true;
                  sVideoAdsCallbacks.onVideoFailed(null, sVideoAdPlacement, new Exception(String.valueOf(errorId)));
                }
              }

              @Override
              public void videoComplete() {
                if (sShowingVideo) {
                  sVideoCompleted = true;
                }
              }
            });
          }
        })
        .doOnError(new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            // Connection errors are ignored here.
          }
        })
        .cache();

        // Serialized so that calls from different threads are delivered one at a time. Values sent
        // before the subscriptions below exist would be lost, which is why they are made right
        // away.
        sUserId = PublishSubject.<String>create().toSerialized();
        sPauseResume = PublishSubject.<LifecycleEvent>create().toSerialized();

        // combineLatest emits only once both the connection and an ID exist, so an ID set before
        // connecting is applied on connect and later IDs are applied as they arrive. This is the
        // first subscription to sInst, so it starts the connect.
        Observable
            .combineLatest(sInst, sUserId, TapjoyRx.<TapjoyConnect, String>tuple2())
            .subscribe(new Action1<Tuple2<TapjoyConnect, String>>() {
              public void call(Tuple2<TapjoyConnect, String> tu) {
                tu._1.setUserID(tu._2);
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                sLog.error("Failed to set user ID", throwable);
              }
            });

        // Same pattern for the lifecycle: the last event is applied once connected, and later
        // events are forwarded.
        Observable
            .combineLatest(sInst, sPauseResume, TapjoyRx.<TapjoyConnect, LifecycleEvent>tuple2())
            .subscribe(new Action1<Tuple2<TapjoyConnect, LifecycleEvent>>() {
              public void call(Tuple2<TapjoyConnect, LifecycleEvent> tapjoyAndLifecycle) {
                if (tapjoyAndLifecycle._2 == LifecycleEvent.PAUSE) {
                  tapjoyAndLifecycle._1.appPause();
                } else if (tapjoyAndLifecycle._2 == LifecycleEvent.RESUME) {
                  tapjoyAndLifecycle._1.appResume();
                }
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                sLog.error("Failed to pause/resume", throwable);
              }
            });
  }

  public static void launch() {
    sLog.trace("launch()");

    // Uses the SDK singleton directly instead of waiting on sInst, so the call does nothing until
    // a connection exists.
    if (TapjoyConnect.getTapjoyConnectInstance() != null) {
      TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }
  }

  public static void launch(String currencyId) {
    sLog.trace("launch({})", currencyId);

    if (TapjoyConnect.getTapjoyConnectInstance() != null) {
      TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyId, true);
    }
  }

  public static void showFullScreenAd() {
    sLog.trace("showFullScreenAd()");

    if (sInst != null) {
      sLog.debug("Fetching Featured App");
      // flatMap waits for the connection. The fetch emits no item, so the ad is shown in
      // onCompleted.
      sInst.flatMap(new Func1<TapjoyConnect, Observable<?>>() {
        @Override
        public Observable<?> call(TapjoyConnect tapjoy) {
          return TapjoyRx.getFullScreenAd(tapjoy);
        }
      }).subscribe(new Observer<Object>() {
        @Override
        public void onNext(Object next) {
        }

        @Override
        public void onError(Throwable ex) {
          sLog.warn("Failed to fetch a fullscreen ad", ex);
        }

        @Override
        public void onCompleted() {
          TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
        }
      });
    }
  }

  public static void show(String placement) {
    sLog.trace("show({})", placement);

    // Needs a connected instance and a timer that allows this placement. The show is recorded
    // before the fetch, so a failed fetch still counts against the timeout.
    if (TapjoyConnect.getTapjoyConnectInstance() != null && sTimer.canShow(placement)) {
      sTimer.onShown(placement);
      showFullScreenAd();
    }
  }

  public static void actionComplete(String actionId) {
    sLog.trace("actionComplete({})", actionId);

    if (TapjoyConnect.getTapjoyConnectInstance() != null) {
      TapjoyConnect.getTapjoyConnectInstance().actionComplete(actionId);
    }
  }

  public static void getPoints() {
    sLog.trace("getPoints()");

    if (sGetPending) {
      return;
    }

    if (sInst != null) {
      sInst.flatMap(new Func1<TapjoyConnect, Observable<TapjoyRx.TapjoyPoints>>() {
        @Override
        public Observable<TapjoyRx.TapjoyPoints> call(TapjoyConnect tapjoy) {
          return TapjoyRx.getTapPoints(tapjoy);
        }
      }).subscribe(new Action1<TapjoyRx.TapjoyPoints>() {
        @Override
        public void call(final TapjoyRx.TapjoyPoints points) {
          sLog.debug("Got points: {}, {}", points.currencyName, points.amount);
          // A balance of zero or less leaves nothing to spend; only the stored pending total is
          // reported.
          if (points.amount <= 0) {
            reportPending();
          } else {
            // Spends the whole balance so the server total resets, then adds the spent amount to
            // the local pending count. Example: stored 5 and balance 3 gives stored 8 and a
            // callback with 8.
            sInst.flatMap(new Func1<TapjoyConnect, Observable<TapjoyRx.TapjoyPoints>>() {
              @Override
              public Observable<TapjoyRx.TapjoyPoints> call(TapjoyConnect tapjoy) {
                return TapjoyRx.spendTapPoints(tapjoy, points.amount);
              }
            }).subscribe(new Action1<TapjoyRx.TapjoyPoints>() {
              @Override
              public void call (TapjoyRx.TapjoyPoints points) {
                sLog.debug("Spent points: {}, {}", points.currencyName, points.amount);

                if (sContext != null) {
                  final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
                  final SharedPreferences.Editor edit = sp.edit();
                  final int pending = sp.getInt(SHAREDPREF_KEY_TJ_PENDING, 0);
                  edit.putInt(SHAREDPREF_KEY_TJ_PENDING, pending + points.amount);
                  // commit writes synchronously, so reportPending below reads the new total.
                  edit.commit();
                }

                reportPending();
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                sLog.warn("spendPoints() failed", throwable);
                reportPending();
              }
            });
          }
        }
      }, new Action1<Throwable>() {
        @Override
        public void call (Throwable throwable) {
          sLog.warn("getPoints() failed", throwable);
          reportPending();
        }
      });

      // Marks the request as in flight; reportPending clears the mark.
      sGetPending = true;
    }
  }

  /**
   * Call this once reported points are credited; otherwise every later report includes them again.
   */
  public static void clearPoints() {
    sLog.trace("clearPoints()");

    if (sContext != null) {
      final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
      final SharedPreferences.Editor edit = sp.edit();

      edit.remove(SHAREDPREF_KEY_TJ_PENDING);
      edit.commit();
    }
  }

  public static void setUserID(String userId) {
    sLog.trace("setUserID({})", userId);

    if (sUserId != null) {
      // Ignored before init, since the subject is still null.
      sUserId.onNext(userId);
    }
  }

  public static void onPause() {
    sLog.trace("onPause()");

    if (sPauseResume != null) {
      sPauseResume.onNext(LifecycleEvent.PAUSE);
    }
  }

  public static void onResume() {
    sLog.trace("onResume()");

    if (sPauseResume != null) {
      sPauseResume.onNext(LifecycleEvent.RESUME);
    }
  }

  /**
   * Resets the video state and fetches a full-screen ad for this placement. The result is reported
   * as preloaded on completion or as failed on error. It shares the placement and flags with
   * showVideoAd and the notifiers.
   */
  public static void preloadVideoAd(final String placement) {
    sVideoAdPlacement = placement;
    sShowingVideo = false;
    sVideoCompleted = false;
    sVideoFailed = false;

    sInst.flatMap(new Func1<TapjoyConnect, Observable<?>>() {
      @Override
      public Observable<?> call(TapjoyConnect tapjoy) {
        return TapjoyRx.getFullScreenAd(tapjoy);
      }
    }).subscribe(new Observer<Object>() {
      @Override
      public void onNext(Object next) {
      }

      @Override
      public void onError(Throwable ex) {
        sVideoAdsCallbacks.onVideoFailed(null, placement, ex);
      }

      @Override
      public void onCompleted() {
        sVideoAdsCallbacks.onVideoPreloaded(null, placement);
      }
    });
  }

  /**
   * Marks the video as shown by this class, so the notifiers set in init forward its start, error
   * and close to sVideoAdsCallbacks.
   */
  public static void showVideoAd(final String placement) {
    sVideoAdPlacement = placement;
    sShowingVideo = true;
    TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
  }

  public static void setVideoAdsCallbacks(VideoAdsManager.Callbacks callbacks) {
    // null falls back to the no-op callbacks, so the notifiers never see null.
    sVideoAdsCallbacks = callbacks == null ? EmptyCallbacks.INSTANCE : callbacks;
  }

  /**
   * Clears the in-flight mark and reports the whole stored pending total, not only this fetch.
   * Nothing is reported when the total is 0.
   */
  private static void reportPending() {
    sLog.trace("reportPending()");
    sGetPending = false;

    if (sContext != null) {
      final SharedPreferences sp = sContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
      final int pending = sp.getInt(SHAREDPREF_KEY_TJ_PENDING, 0);
      if (pending > 0) {
        sCallbacks.onTapjoyPointsReceived(pending);
      }
    }
  }
}
