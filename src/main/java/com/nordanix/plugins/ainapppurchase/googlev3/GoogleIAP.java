/*
 * Connects the app's purchase interface to the Play in-app billing service (API v3), covering
 * store queries, purchase flows, owned-item queries, consumption and a promo-eligibility flag. The
 * constructor builds a reactive pipeline that re-checks promo eligibility when the service
 * connects, after every purchase result and, at most once a minute, when the flag is read. init
 * must run first: it creates a single-thread executor, opens the SQLite store and the
 * ItemConsumer, and binds to the service, whose connection callback publishes the binder that
 * getService hands out. Purchase requests, owned-item queries and consumptions all run in order on
 * that executor, and each first drains tokens still recorded as unconsumed. Purchase results
 * arrive later through onActivityResult, relayed by a helper activity.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

/**
 * Implementation of {@link AInAppPurchase} based on Google Play billing service
 * V3
 * 
 */
public class GoogleIAP implements AInAppPurchase, OnActivityResultHelperActivity.Callback {
    /**
     * Request code given to startIntentSenderForResult; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    private final Logger mLog = LoggerFactory.getLogger(getClass());
    /**
     * Called through Common.call whenever an Activity is needed (context, binding, unbinding,
     * starting the helper activity), so it must return a live Activity at each of those points,
     * including in the constructor.
     */
    private final Callable<Activity> mActivityGetter;
    private final Context mContext;
    private final Callbacks mCallbacks;
    /**
     * SKU to requested type, written by requestPurchase and read in onActivityResult using the
     * purchase's productId; a second request for the same SKU replaces the earlier type.
     */
    private final Hashtable<String, InAppPurchaseType> mRequestedSkuTypes;
    private final String mPackageName;
    private final String mPublicKey;
    /**
     * Copy of the caller's managed SKUs; MiscUtils.adjustType uses membership here to pick the
     * type of an in-app product.
     */
    private final Collection<String> mManagedItems;
    /**
     * Last promo-eligibility answer, so isUserPromoEligible can return at once without a service
     * call.
     */
    private final AtomicBoolean mUserPromoEligible;
    /**
     * Ticks once per service connection, triggering a promo-eligibility query.
     */
    private final Subject<Object, Object> mInitializedStream;
    /**
     * Ticks after each purchase-flow result, triggering a promo-eligibility query.
     */
    private final Subject<String, String> mPurchaseRequestStream;
    /**
     * Ticks on each isUserPromoEligible call; throttled to one query a minute in the constructor.
     */
    private final Subject<Object, Object> mPromoEligibilityUpdatesStream;
    private final CompositeSubscription mSubscriptions;

    /**
     * The fields below stay null until init runs; the executor serializes every billing task this
     * class queues.
     */
    private ExecutorService mExecutor;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private SQLiteOpenHelper mSqlOpenHelper;
    private ItemConsumer mConsumer;

    public GoogleIAP(Callable<Activity> activityGetter, Callbacks callbacks, String publicKey, Collection<String> managedItems) {
        // A non-empty public key is required because getReceipt verifies every receipt signature
        // with it.
        Common.require(!TextUtils.isEmpty(publicKey), "publicKey must be not empty");
        Common.require(managedItems != null, "managedItems can't be null");

        mActivityGetter = activityGetter;
        // The activity getter is already invoked here, so it must return an Activity at
        // construction time.
        mContext = Common.call(mActivityGetter).getApplicationContext();
        mCallbacks = callbacks;
        mRequestedSkuTypes = new Hashtable<>();
        mPackageName = Common.call(activityGetter).getPackageName();
        mPublicKey = publicKey;
        mManagedItems = new HashSet<>(managedItems);
        mUserPromoEligible = new AtomicBoolean();
        mInitializedStream = PublishSubject.create();
        mPurchaseRequestStream = PublishSubject.create();
        mPromoEligibilityUpdatesStream = PublishSubject.create();
        mSubscriptions = new CompositeSubscription();

        // init and purchase ticks pass straight through, while throttleFirst lets only the first
        // eligibility-read tick in each minute through; for example reads at 0s, 20s and 70s cause
        // queries at 0s and 70s only.
        final Observable<?> promoEligibleTicks =
                Observable.merge(mInitializedStream, mPurchaseRequestStream, mPromoEligibilityUpdatesStream.throttleFirst(1, TimeUnit.MINUTES));

        final Subscription sub =
                promoEligibleTicks.flatMap(new Func1<Object, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Object o) {
                        // getService runs at tick time and throws IllegalStateException when the
                        // service is not bound, which goes to the error handler below like any
                        // query failure.
                        return IabHelper.isPromoEligible(getService(), mPackageName, "inapp").subscribeOn(Schedulers.io());
                    }
                }).onErrorResumeNext(new Func1<Throwable, Observable<? extends Integer>>() {
                    @Override
                    public Observable<? extends Integer> call(Throwable throwable) {
                        // On any error the pipeline first emits NOT_PROMO_ELIGIBLE, so listeners
                        // see false, then re-raises the error so retry resubscribes to the merged
                        // subjects and waits for the next tick.
                        return Observable.<Integer>error(throwable).startWith(IABUtils.BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE);
                    }
                }).retry().subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer res) {
                        mLog.debug("isPromoEligible() -> {}", res);
                        // Only the PROMO_ELIGIBLE response counts as eligible; any other code,
                        // including the one injected after an error, yields false.
                        boolean promoEligible = res == IABUtils.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE;
                        mUserPromoEligible.set(promoEligible);
                        // Runs on whichever thread delivered the result, usually an io scheduler
                        // thread, not the caller's.
                        mCallbacks.onUserPromoEligibleUpdated(promoEligible);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Reached only if retry stops resubscribing, since every upstream error is
                        // retried.
                        mLog.error("BUG Failed to recover from error in isPromoEligible()", throwable);
                    }
                });

        // Kept so destroy can stop the eligibility pipeline.
        mSubscriptions.add(sub);
    }

    @Override
    public void validateSkus(List<String> skus) {
        // Only logs; no SKU check takes place for this store.
        mLog.trace("validateSkus({})", skus);
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        // Any capability not listed below throws instead of returning false.
        switch (capability) {
            case SUBSCRIPTIONS:
            case QUERY_STORE_ITEMS:
                return true;
            case USER_CAN_CHOOSE_AMOUNT:
                return false;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
    }

    @Override
    public String getUserId() {
        // Unused for Google
        return null;
    }

    @Override
    public boolean isUserPromoEligible() {
        // Returns the cached answer and asks for a refresh; the new value comes later through
        // onUserPromoEligibleUpdated, so the returned value may lag one query behind.
        mPromoEligibilityUpdatesStream.onNext(null);
        return mUserPromoEligible.get();
    }

    @Override
    public void init() {
        mLog.trace("init()");
        // A single worker thread runs billing tasks strictly in submission order, which the
        // consumer's draining and the purchase flow depend on.
        mExecutor = Executors.newSingleThreadExecutor();
        mSqlOpenHelper = new AInAppPurchaseOpenHelper(Common.call(mActivityGetter));
        if (mLog.isDebugEnabled()) {
            // logDatabase closes the database it reads; the getWritableDatabase call just below
            // opens it again.
            logDatabase();
        }
        mConsumer = new ItemConsumer(mSqlOpenHelper.getWritableDatabase());
        mServiceConn = new ServiceConnectionImpl();
        // Binding is asynchronous: true means only that the request was accepted, and the service
        // becomes usable in onServiceConnected.
        boolean res = bindToBillingService();
        if (!res) {
            mCallbacks.onFailed(new Exception("Unable to bind to billing service"));
        }
    }

    @Override
    public void destroy() {
        mLog.trace("destroy()");
        // mServiceConn is null when init never ran.
        if (mServiceConn != null) {
            Common.call(mActivityGetter).unbindService(mServiceConn);
        }

        mSubscriptions.unsubscribe();
        // The database is closed on the executor, after the tasks already queued there.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mConsumer.destroy();
                if (mSqlOpenHelper != null) {
                    mSqlOpenHelper.close();
                }
            }
        });
        // shutdown lets the queued close task and any earlier tasks finish, but the executor
        // rejects every later submission, such as from confirm or requestPurchase.
        mExecutor.shutdown();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        mLog.trace("queryStoreItems({})", skus);
        // The copy is both queried and reported back, so later changes to the caller's list affect
        // neither.
        final List<String> newSkus = new ArrayList<>(skus);

        // toList gathers results from both item types into one callback; any failure, for either
        // type or in parsing, yields only onQueryStoreItemsFailed with no partial list.
        queryStoreItemsImpl(newSkus).toList().subscribe(new Action1<List<ItemDescription>>() {
            @Override
            public void call(List<ItemDescription> itemDescriptions) {
                mCallbacks.onQueryStoreItemsSuccessful(newSkus, itemDescriptions);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mCallbacks.onQueryStoreItemsFailed(throwable);
            }
        });
    }

    @Override
    public void requestPurchase(final String sku, final InAppPurchaseType type, final String developerPayload) {
        mLog.trace("requestPurchase({}, {}, {})", sku, type, developerPayload);
        // Fetched before queuing so a missing connection throws IllegalStateException to the
        // caller at once, and the task reuses this binder reference.
        final IInAppBillingService service = getService();
        // Stored before the flow starts so onActivityResult can resolve the type from the returned
        // productId.
        mRequestedSkuTypes.put(sku, type);

        // Pending consumptions are finished before a new purchase flow starts
        final Callable<?> task = new Callable<Object>() {
            @Override
            public Object call() throws RequestFailedException, RemoteException, IntentSender.SendIntentException {
                mConsumer.consumeAll();
                // SUBSCRIPTION maps to "subs"; every other type, managed or not, is bought as
                // "inapp".
                final String itemType = type == InAppPurchaseType.SUBSCRIPTION ? "subs" : "inapp";
                final Bundle buyIntentBundle =
                        service.getBuyIntent(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, sku, itemType, developerPayload);

                // Any non-OK response aborts before the helper activity is started.
                final long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK) {
                    throw new RequestFailedException("getBuyIntent() Failed: " + IABUtils.getResponseDesc(response));
                }

                final PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");

                // The purchase flow is started from a helper activity that reports the result back
                OnActivityResultHelperActivity.ActivityForResultStarter requestStarter = new OnActivityResultHelperActivity.ActivityForResultStarter() {
                    @Override
                    public void start(Activity activity) {
                        try {
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            throw Common.propagate(e);
                        }
                    }
                };

                // The id ties the helper activity to this instance: it is registered with the
                // starter and this object as result callback, then passed as the "id" extra.
                String senderId = "GoogleIAP-" + hashCode();
                OnActivityResultHelperActivity.register(senderId, requestStarter, GoogleIAP.this);
                Common.call(mActivityGetter).startActivity(new Intent(mContext, OnActivityResultHelperActivity.class).putExtra("id", senderId));
                return null;
            }
        };

        // Every checked or runtime exception from the task, including a failed drain in
        // consumeAll, is reported as a purchase failure with no token.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.call();
                } catch (Exception e) {
                    mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        });
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        mLog.trace("confirm({}, {}, {})", token, sku, type);
        // Managed items and subscriptions are never consumed here.
        if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            // Unmanaged items are consumed once they are confirmed
            mConsumer.consumeAsync(token);
        }
    }

    @Override
    public void queryOwnedItems() {
        mLog.trace("queryOwnedItems()");
        // Ensure we are connected
        getService();

        // The result lists are fields of this one Runnable, so each query collects its own
        // receipts and errors.
        mExecutor.execute(new Runnable() {
            private List<Receipt> mOwnedItems = new ArrayList<>();
            private List<Throwable> mErrors = new ArrayList<>();

            @Override
            public void run() {
                try {
                    // Draining first keeps items that were confirmed but not yet consumed from
                    // showing up as owned.
                    mConsumer.consumeAll();
                    String continueToken = null;
                    Bundle ownedItems;

                    // Pages are fetched until the service returns no continuation token; each page
                    // is checked and appended before the next.
                    do {
                        ownedItems = getService().getPurchases(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, "inapp", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.INAPPPURCHASE);
                    } while (!TextUtils.isEmpty(continueToken));

                    // Reset so the subscription query starts at its first page rather than at the
                    // last in-app token.
                    continueToken = null;

                    do {
                        ownedItems = getService().getPurchases(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, "subs", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.SUBSCRIPTION);
                    } while (!TextUtils.isEmpty(continueToken));

                    // Reported as success even when some receipts failed; those failures are in
                    // the errors list.
                    mCallbacks.onQueryOwnedItemsSuccessful(mOwnedItems, mErrors);
                } catch (RemoteException | RequestFailedException e) {
                    mCallbacks.onQueryOwnedItemsFailed(e);
                }
            }

            // A non-OK code or any missing list key fails the whole query, discarding receipts
            // from earlier pages.
            private void handleResponse(Bundle ownedItems, InAppPurchaseType type) throws RequestFailedException {
                final long response = IABUtils.getResponseCodeFromBundle(ownedItems);
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK
                        || !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                        || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                        || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    throw new RequestFailedException("Error querying owned items. Response: " + IABUtils.getResponseDesc(response));
                }

                final List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                mLog.debug("Owned items (type={}, count={})", type, purchaseDataList.size());

                // The data and signature lists are parallel: entry i of one belongs to entry i of
                // the other.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    final String purchaseData = purchaseDataList.get(i);
                    final String signature = signatureList.get(i);

                    try {
                        mOwnedItems.add(getReceipt(purchaseData, signature, type));
                    } catch (ReceiptRejectedException | JSONException | UnsupportedOperationException e) {
                        // A bad receipt is recorded and the loop continues with the next one.
                        mErrors.add(e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PURCHASE) {
            // Every finished purchase flow, including cancelled ones, refreshes
            // the promo eligibility
            mPurchaseRequestStream.onNext(null);

            if (data == null) {
                mCallbacks.onPurchaseFailed(new IllegalAccessException("data can't be null"), null, null,
                        ResponseOrigin.PURCHASE_REQUEST);
            } else {
                // Read before the branches because every failure message below includes it.
                final int responseCode = IABUtils.getResponseCodeFromIntent(data);

                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // productId is read only when purchase data is present; otherwise failures and
                // cancellations are reported with a null SKU.
                final String sku = purchaseData != null ? IABUtils.getValueFromJSON("productId", purchaseData) : null;

                // Success needs all four: activity OK, billing OK, and both purchase data and
                // signature present.
                if (resultCode == Activity.RESULT_OK && responseCode == IABUtils.BILLING_RESPONSE_RESULT_OK && purchaseData != null
                        && dataSignature != null) {

                    // The type comes from the request, not from the purchase data, so a SKU never
                    // requested through this instance fails as unknown.
                    final InAppPurchaseType type = mRequestedSkuTypes.get(sku);
                    if (type == null || type == InAppPurchaseType.UNKNOWN) {
                        mCallbacks.onPurchaseFailed(new RequestFailedException("Unknown type"), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                    } else {
                        try {
                            final Receipt receipt = getReceipt(purchaseData, dataSignature, type);
                            mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                        } catch (JSONException | UnsupportedOperationException e) {
                            mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                        } catch (ReceiptRejectedException e) {
                            // A rejected signature still carries its parsed receipt, so the
                            // failure reports its token and SKU.
                            mCallbacks.onPurchaseFailed(e, e.getReceipt().token, e.getReceipt().sku, ResponseOrigin.PURCHASE_REQUEST);
                        }
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // result code was OK, but in-app billing response was not
                    // OK.
                    final String m = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
                    mCallbacks.onPurchaseFailed(new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    final String m = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.debug(m);
                    mCallbacks.onPurchaseCancelled(sku);
                } else {
                    final String m = "Purchase failed - Result: " + resultCode + " Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.error(m);
                    mCallbacks.onPurchaseFailed(new RequestFailedException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        }
    }

    private boolean bindToBillingService() {
        final String action = "com.android.vending.billing.InAppBillingService.BIND";
        final Intent intent = new Intent(action);
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents on newer Android releases.
        intent.setPackage("com.android.vending");
        return Common.call(mActivityGetter).bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        private final Logger mLog = LoggerFactory.getLogger(getClass());

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLog.trace("onServiceDisconnected({})", name);
            // Clearing the binder makes getService throw until the next onServiceConnected;
            // rebinding is requested at once and its result is ignored.
            setService(null);
            bindToBillingService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLog.trace("onServiceConnected({}, {})", name, service);
            final IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
            setService(billingService);

            try {
                // Both support checks are only logged; onConnected is called even when billing or
                // subscriptions are unsupported.
                int response = billingService.isBillingSupported(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, "inapp");
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK) {
                    mLog.warn("Billing is not supported: {}", IABUtils.getResponseDesc(response));
                }
                response = billingService.isBillingSupported(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, "subs");
                if (response != IABUtils.BILLING_RESPONSE_RESULT_OK) {
                    mLog.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(response));
                }

                mCallbacks.onConnected();

                // Pending consumptions are queued once connected, and the init tick then starts
                // the first promo-eligibility query.
                mConsumer.consumeAllAsync();
                mInitializedStream.onNext(null);
            } catch (Exception e) {
                // The binder stays set when a later step throws, so calls through getService still
                // work after this failure.
                mCallbacks.onFailed(e);
            }
        }
    }

    private Observable<ItemDescription> queryStoreItemsImpl(final List<String> skus) {
        // Both item types are queried with the same SKU list; flatMap merges their results, so the
        // two types may interleave in any order.
        return Observable.from(new String[] { "inapp", "subs" })
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String type) {
                        return IabHelper.getSkuDetails(getService(), mPackageName, type, skus, Schedulers.io());
                    }
                }).map(new Func1<String, ItemDescription>() {
                    @Override
                    public ItemDescription call(String item) {
                        try {
                            return itemDescriptionFromJson(item);
                        } catch (JSONException e) {
                            // A malformed item ends the whole stream with an error rather than
                            // skipping that item.
                            throw Common.propagate(e);
                        }
                    }
                });
    }

    private Receipt getReceipt(String data, String signature, InAppPurchaseType type) throws JSONException, ReceiptRejectedException {
        mLog.trace("getReceipt({}, {}, {})", data, signature, type);
        final JSONObject jo = new JSONObject(data);
        final String sku = jo.getString("productId");
        // The caller's type is adjusted by whether this SKU is in the managed set.
        final InAppPurchaseType adjustedType = MiscUtils.adjustType(type, mManagedItems.contains(sku));
        // Token and payload become null when absent from the purchase JSON.
        final String token = jo.optString("purchaseToken", null);
        final String developerPayload = jo.optString("developerPayload", null);
        // A missing purchaseState becomes -1 and is rejected with every other non-zero state; the
        // callers report this exception as they do an unreadable receipt.
        final int state = jo.optInt("purchaseState", -1);

        // Only state 0 yields a receipt; every other value, including the -1 default, throws
        // before the signature is checked.
        if (state != 0) {
            throw new UnsupportedOperationException(String.format("Unsupported purchase state %s", state));
        }

        // Built before verification so a rejection can carry the receipt in its exception.
        Receipt receipt = new Receipt(sku, token, developerPayload, data, signature, adjustedType);
        if (!Security.verifyPurchase(mPublicKey, data, signature)) {
            throw new ReceiptRejectedException(receipt);
        }

        return receipt;
    }

    /**
     * Parses one SKU-details JSON item; price_amount_micros is scaled to units, so 1990000 becomes
     * about 1.99, and a missing or null amount or currency code leaves that value null.
     */
    private ItemDescription itemDescriptionFromJson(String item) throws JSONException {
        JSONObject json = new JSONObject(item);

        String sku = json.getString("productId");

        InAppPurchaseType type = convertIapType(sku, json.getString("type"));

        Double currencyDouble = null;
        String currencyCode;
        if (!json.isNull("price_amount_micros")) {
            currencyDouble = json.getLong("price_amount_micros") * 1E-6;
        }

        if (!json.isNull("price_currency_code")) {
            currencyCode = json.getString("price_currency_code");
        } else {
            currencyCode = null;
        }

        // title, description and price fall back to optString's default when absent.
        return new ItemDescription(sku, json.optString("title"), json.optString("description"), type,
                json.optString("price"), currencyDouble, currencyCode);
    }

    private InAppPurchaseType convertIapType(String sku, String type) {
        if (TextUtils.equals(type, "inapp")) {
            // "inapp" products become managed or unmanaged by the managed set; "subs" becomes
            // SUBSCRIPTION, and any other type UNKNOWN.
            return MiscUtils.adjustType(InAppPurchaseType.INAPPPURCHASE, mManagedItems.contains(sku));
        }

        if (type.equals("subs")) {
            return InAppPurchaseType.SUBSCRIPTION;
        }

        return InAppPurchaseType.UNKNOWN;
    }

    private IInAppBillingService getService() {
        // Read once into a local so the null check and the returned value refer to the same binder
        // even if a disconnect clears the field meanwhile.
        IInAppBillingService ret = mService;
        if (ret == null) {
            throw new IllegalStateException("Not connected to service");
        }
        return ret;
    }

    private void setService(IInAppBillingService service) {
        mService = service;
    }

    /**
     * Persists tokens that await consumption in the unconsumed table so a consume that fails is
     * retried by a later drain; all its database and service work runs on the executor, apart from
     * hasUnconsumedTokens, which runs on the caller's thread.
     */
    private class ItemConsumer {
        private static final String UNCONSUMED_TABLE = "unconsumed";

        private final Logger mLog = LoggerFactory.getLogger(getClass());
        private final SQLiteDatabase mDb;
        private final Runnable mConsumeRunnable;
        private final String[] mTokenColumn;
        /**
         * Guards mConsumeTask, which both consumeAll on the executor and consumeAllAsync on the
         * connection callback's thread touch.
         */
        private final Object mTaskLock = new Object();
        /**
         * Future of the last background drain from consumeAllAsync, cleared once its outcome is
         * collected.
         */
        private Future<?> mConsumeTask;

        public ItemConsumer(SQLiteDatabase db) {
            mDb = db;
            // Failures are only logged; rows that were not consumed stay in the table for the next
            // drain.
            mConsumeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        consumePendingItems();
                    } catch (RequestFailedException e) {
                        mLog.error("Failed to consume pending items", e);
                    }
                }
            };
            mTokenColumn = new String[] { "token" };
        }

        public void destroy() {
            mDb.close();
        }

        public void consume(String token) throws RequestFailedException {
            final ContentValues values = new ContentValues();
            values.put("token", token);
            // The row is written before the service call, so if consumeImpl throws, deleteToken is
            // skipped and the token stays for a later drain.
            mDb.insertWithOnConflict(UNCONSUMED_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            consumeImpl(token);
            deleteToken(token);
        }

        /**
         * Queued on the executor so it runs after earlier tasks; a failure is logged and the token
         * stays recorded.
         */
        public void consumeAsync(final String token) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        consume(token);
                    } catch (RequestFailedException e) {
                        final String m = String.format("Failed to consume %s", token);
                        mLog.error(m, e);
                    }
                }
            });
        }

        public void consumeAll() throws RequestFailedException {
            try {
                // This runs on the executor, so an earlier submitted drain is done and only its
                // outcome is collected; one not done yet is queued behind this task, which drains
                // the same rows first, and is not waited for.
                waitForPendingTask(true);
            } catch (ExecutionException | InterruptedException e) {
                throw new RequestFailedException(e);
            }

            // Stops at the first token that fails and throws; tokens after it stay in the table.
            consumePendingItems();
        }

        public void consumeAllAsync() {
            try {
                // With false this blocks the caller until an earlier drain finishes, then clears
                // it; a failed drain is only logged.
                waitForPendingTask(false);
            } catch (Exception e) {
                mLog.error("Failed to consume items", e);
            }

            // A new drain is queued only when at least one token is recorded.
            if (hasUnconsumedTokens()) {
                synchronized (mTaskLock) {
                    mConsumeTask = mExecutor.submit(mConsumeRunnable);
                }
            }
        }

        /**
         * Interprets a consume response: OK, ITEM_NOT_OWNED and DEVELOPER_ERROR count as done so
         * the caller deletes the token, and every other code throws and keeps it.
         */
        private void consumeImpl(String token) throws RequestFailedException {
            mLog.trace("consumeImpl({})", token);

            int response;

            try {
                response = getService().consumePurchase(IabHelper.GOOGLE_IAB_API_VERSION, mPackageName, token);
            } catch (RemoteException ex) {
                final String m = String.format("Unable to consume %s. Remote exception %s", token, ex.getMessage());
                // Only the remote exception's message is kept; the exception itself is not
                // attached.
                throw new RequestFailedException(m);
            }
            switch (response) {
            case IABUtils.BILLING_RESPONSE_RESULT_OK:
                mLog.debug("Consumed {}", token);
                break;
            case IABUtils.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                mLog.warn("Don't own {}", token);
                break;
            // 6 is ignored only for the refunded test item
            case IABUtils.BILLING_RESPONSE_RESULT_ERROR:
                if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
                    mLog.debug("Error {}, ignore token {}", response, token);
                    break;
                }
                // fallthrough
            default: {
                String m = String.format("Unable to consume %s. Response: %s", token, IABUtils.getResponseDesc(response));
                throw new RequestFailedException(m);
            }
            case IABUtils.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                mLog.error("Developer error {}", token);
                break;
            }

        }

        private void waitForPendingTask(boolean onlyIfDone) throws ExecutionException, InterruptedException {
            synchronized (mTaskLock) {
                // With onlyIfDone true this never blocks: an unfinished task is left in place and
                // only a finished one has its outcome collected.
                if (mConsumeTask != null && (!onlyIfDone || mConsumeTask.isDone())) {
                    mConsumeTask.get();
                    mConsumeTask = null;
                }
            }
        }

        private void consumePendingItems() throws RequestFailedException {
            // Reads every recorded token with no ordering clause and consumes and deletes them one
            // at a time; the finally closes the cursor even when consumeImpl throws.
            final Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String token = c.getString(0);
                    consumeImpl(token);
                    deleteToken(token);
                }
            } finally {
                c.close();
            }
        }

        private boolean hasUnconsumedTokens() {
            // The limit of one row makes this a cheap existence check.
            final Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null, "1");
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }

        private void deleteToken(String token) {
            mLog.trace("deleteToken({})", token);
            // Deletes by value, so every row holding this token is removed.
            mDb.delete(UNCONSUMED_TABLE, "token=?", new String[] { token });
        }
    }

    /**
     * Debug dump of the unconsumed table, reading column 0 as an int id and column 1 as the token;
     * the database is closed afterwards.
     */
    private void logDatabase() {
        mLog.debug("Log database");
        final SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
        Cursor c = null;

        try {
            mLog.debug("table=unsconsumed");
            c = db.query(ItemConsumer.UNCONSUMED_TABLE, null, null, null, null, null, null);
            while (c.moveToNext()) {
                final int id = c.getInt(0);
                final String token = c.getString(1);
                mLog.debug("id={}, token={}", id, token);
            }
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
    }
}
