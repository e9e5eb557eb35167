/*
 * Wraps the in-app billing service calls in RxJava Observables. bindToInAppBillingService binds to
 * the billing service and emits its interface once connected, and that interface is then passed
 * into getSkuDetails or isPromoEligible. getSkuDetails fans a SKU list out into several remote
 * queries and runs each on the given scheduler. It checks every reply Bundle through
 * SkuDetailsExtractor and flattens the detail strings into one stream. Each remote call is made on
 * subscribe, not when the Observable is built.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.astats.util.Common;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class IabHelper {

	/**
	 * API version passed to getSkuDetails; isPromoEligible uses the separate version below.
	 */
	final static int GOOGLE_IAB_API_VERSION = 3;
	private final static int GOOGLE_IAB_PROMO_ELIGIBLE_API_VERSION = 4;
	/**
	 * Upper bound on SKUs sent in one remote getSkuDetails call.
	 */
	private static final int MAX_SKUS_PER_GET_SKU_DETAILS = 20;
	
	/**
	 * One shared, stateless extractor reused by every getSkuDetails stream.
	 */
	private static Func1<Bundle,Iterable<String>> SKU_DETAILS_EXTRACTOR = new SkuDetailsExtractor();
	
	public static Observable<IInAppBillingService> bindToInAppBillingService(Context context) {
		// Binding is limited to the com.android.vending package, so only that app's service can
		// answer the bind.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		return bindToService(context, intent, Context.BIND_AUTO_CREATE)
			.map(new Func1<IBinder,IInAppBillingService>() {
				public IInAppBillingService call(IBinder service) {
					return IInAppBillingService.Stub.asInterface(service);
				}
			});
	}
	
	/**
	 * Emits one detail string per SKU returned. The SKU list goes through Common.partition with
	 * MAX_SKUS_PER_GET_SKU_DETAILS, and each group becomes its own remote call on scheduler.
	 * flatMap merges the groups as they finish, so output order need not follow input order. A
	 * failure in any group, remote or by result code, ends the whole stream with an error.
	 */
	public static Observable<String> getSkuDetails(final IInAppBillingService service, final String packageName, final String type, final List<String> skus, final Scheduler scheduler) {
		return Observable
				.from(Common.partition(skus, MAX_SKUS_PER_GET_SKU_DETAILS))
				.flatMap(new Func1<List<String>,Observable<Bundle>>() {
					public Observable<Bundle> call(List<String> partSkus) {
						return doGetSkuDetails(service, packageName, type, partSkus).subscribeOn(scheduler);
					}
				})
				.flatMapIterable(SKU_DETAILS_EXTRACTOR);
	}
	
	/**
	 * Emits the service's int result as is, without checking it, then completes; a RemoteException
	 * becomes onError. The remote call runs on whatever thread subscribes.
	 */
	public static Observable<Integer> isPromoEligible(final IInAppBillingService service, final String packageName, final String type) {
		return Observable.create(new OnSubscribe<Integer>() {
			public void call(Subscriber<? super Integer> subscriber) {
				try {
					int res = service.isPromoEligible(GOOGLE_IAB_PROMO_ELIGIBLE_API_VERSION, packageName, type);
					if (!subscriber.isUnsubscribed()) {
						subscriber.onNext(res);
						subscriber.onCompleted();
					}
				} catch (RemoteException e) {
					if (!subscriber.isUnsubscribed()) subscriber.onError(e);
				}
			}
		});
	}
	
	private static Observable<Bundle> doGetSkuDetails(final IInAppBillingService service, final String packageName, final String type, final List<String> skus) {
		return Observable.create(new OnSubscribe<Bundle>() {
				public void call(Subscriber<? super Bundle> subscriber) {
					Bundle querySkus = new Bundle();
					// The list is copied into a new ArrayList because Bundle.putStringArrayList
					// accepts only ArrayList.
					querySkus.putStringArrayList(IABUtils.GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
					try {
						Bundle skuDetails = service.getSkuDetails(GOOGLE_IAB_API_VERSION, packageName, type, querySkus);
						// Nothing is emitted once the subscriber has gone, so a late reply is
						// dropped.
						if (!subscriber.isUnsubscribed()) {
							subscriber.onNext(skuDetails);
							subscriber.onCompleted();
						}
					} catch (RemoteException e) {
						if (!subscriber.isUnsubscribed()) subscriber.onError(e);
					}
				}
			});
	}
	
	/**
	 * Emits the IBinder on connect but never completes, so the binding stays open until the
	 * subscriber unsubscribes. The unbind action is added before bindService is called, so
	 * unsubscribing releases the connection. A lost connection or a failed bind becomes onError.
	 */
	private static Observable<IBinder> bindToService(final Context context, final Intent intent, final int flags) {
		return Observable.create(new OnSubscribe<IBinder>() {
			public void call(final Subscriber<? super IBinder> subscriber) {
				final ServiceConnection conn = new ServiceConnection() {
						public void onServiceConnected(ComponentName name, IBinder service) {
							if (!subscriber.isUnsubscribed()) subscriber.onNext(service);
						}
						public void onServiceDisconnected(ComponentName name) {
							if (!subscriber.isUnsubscribed()) subscriber.onError(new Exception("Disconnected"));
						}
					};
				subscriber.add(Subscriptions.create(new Action0() {
					public void call() {
						context.unbindService(conn);
					}
				}));
				boolean bound = context.bindService(intent, conn, flags);
				if (!bound && !subscriber.isUnsubscribed()) subscriber.onError(new Exception("Failed to bind"));
			}
		});
	}
	
	/**
	 * Rejects a reply whose code is not OK or that lacks the details list; a Bundle with no code
	 * at all passes the code check, since getResponseCodeFromBundle reads that as OK. Throwing
	 * OnErrorThrowable lets flatMapIterable turn the failure into onError carrying the code's
	 * label, such as "6:Error".
	 */
	private static class SkuDetailsExtractor implements Func1<Bundle,Iterable<String>> {
		
		@Override
		public Iterable<String> call(Bundle response) {
			long code = IABUtils.getResponseCodeFromBundle(response);
			if (code != IABUtils.BILLING_RESPONSE_RESULT_OK || !response.containsKey(IABUtils.RESPONSE_GET_SKU_DETAILS_LIST)) {
				throw OnErrorThrowable.from(new Exception("getSkuDetails() failed: " + IABUtils.getResponseDesc(code)));
			}
			return response.getStringArrayList(IABUtils.RESPONSE_GET_SKU_DETAILS_LIST);
		}
		
	}
	
}
