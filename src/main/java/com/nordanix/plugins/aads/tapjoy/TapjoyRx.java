/*
 * Turns callback-based Tapjoy SDK calls into RxJava Observables. Each wrapper starts its SDK
 * request when subscribed and maps the success or failure notifier to onNext/onCompleted or
 * onError. Every callback checks isUnsubscribed first, so a subscriber that has left receives
 * nothing. TapjoyGlu chains these through flatMap on its cached connection and pairs values with
 * tuple2.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.content.Context;

import com.nordanix.plugins.aads.util.Tuple2;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.Hashtable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class TapjoyRx {
  /**
   * Result of a balance or spend request: currency name plus a point count.
   */
  public static class TapjoyPoints {
    public final String currencyName;
    public final int amount;

    public TapjoyPoints(String currencyName, int amount) {
      this.currencyName = currencyName;
      this.amount = amount;
    }
  }

  /**
   * The connect runs on the io scheduler. It emits the SDK singleton, not an object it creates,
   * and then completes. A failed connect gives an Exception with no message.
   */
  public static Observable<TapjoyConnect> requestTapjoyConnect(final Context context, final String appId, final String secretKey, final Hashtable<String, String> flags) {
    return Observable.create(new Observable.OnSubscribe<TapjoyConnect>() {
      @Override
      public void call(final Subscriber<? super TapjoyConnect> subscriber) {
        TapjoyConnect.requestTapjoyConnect(context, appId, secretKey, flags, new TapjoyConnectNotifier() {
          @Override
          public void connectSuccess() {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(TapjoyConnect.getTapjoyConnectInstance());
              subscriber.onCompleted();
            }
          }

          @Override
          public void connectFail() {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onError(new Exception());
            }
          }
        });
      }
    }).subscribeOn(Schedulers.io());
  }

  /**
   * Emits one item with the current balance and currency name, then completes.
   */
  public static Observable<TapjoyPoints> getTapPoints(final TapjoyConnect tapjoy) {
    return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
      @Override
      public void call(final Subscriber<? super TapjoyPoints> subscriber) {
        tapjoy.getTapPoints(new TapjoyNotifier() {
          @Override
          public void getUpdatePoints(String currencyName, int pointTotal) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(new TapjoyPoints(currencyName, pointTotal));
              subscriber.onCompleted();
            }
          }

          @Override
          public void getUpdatePointsFailed(String error) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onError(new Exception(error));
            }
          }
        });
      }
    });
  }

  /**
   * The item carries the requested amount, and the pointTotal the SDK reports is dropped. Example:
   * spending 3 yields amount 3, which TapjoyGlu adds to its stored pending total.
   */
  public static Observable<TapjoyPoints> spendTapPoints(final TapjoyConnect tapjoy, final int amount) {
    return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
      @Override
      public void call(final Subscriber<? super TapjoyPoints> subscriber) {
        tapjoy.spendTapPoints(amount, new TapjoySpendPointsNotifier() {
          @Override
          public void getSpendPointsResponse(String currencyName, int pointTotal) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(new TapjoyPoints(currencyName, amount));
              subscriber.onCompleted();
            }
          }

          @Override
          public void getSpendPointsResponseFailed(String errorMessage) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onError(new Exception(errorMessage));
            }
          }
        });
      }
    });
  }

  /**
   * No item is ever emitted: success is signalled only by onCompleted, so callers act there. A
   * failure carries the SDK error code in its message.
   */
  public static Observable<?> getFullScreenAd(final TapjoyConnect tapjoy) {
    return Observable.create(new Observable.OnSubscribe<Object>() {
      @Override
      public void call(final Subscriber<? super Object> subscriber) {
        tapjoy.getFullScreenAd(new TapjoyFullScreenAdNotifier() {
          @Override
          public void getFullScreenAdResponse() {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onCompleted();
            }
          }

          @Override
          public void getFullScreenAdResponseFailed(int error) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onError(new Exception("Failed to preload full screen ad with error=" + error));
            }
          }
        });
      }
    });
  }

  /**
   * Combiner for combineLatest that pairs the latest value of each stream, as TapjoyGlu does for
   * the connection with the user ID and with lifecycle events.
   */
  public static <T,U> Func2<T,U,Tuple2<T,U>> tuple2() {
    return new Func2<T,U,Tuple2<T,U>>() {
      @Override
      public Tuple2<T,U> call(T t, U u) {
        return new Tuple2<T,U>(t, u);
      }
    };
  }
}
