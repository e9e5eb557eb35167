/*
 * Adapts the generic in-app purchase interface to an IapPlugin store client by translating app
 * SKUs to store product IDs and back. init() obtains the plugin asynchronously and stores it in
 * mImpl. Each store method passes mImpl to IabHelper, parses the JSON reply with RESPONSE_PARSER,
 * checks the result code and reports through Callbacks, so init() has to succeed before any
 * request is sent. The methods share mOwnedItems, a SKU-to-token map changed only through
 * synchronized helpers: purchases and owned-item queries fill it, confirm() empties entries, and
 * requestPurchase() refuses SKUs still listed in it.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;

public class TStoreIAP implements AInAppPurchase {
    /**
     * Sent as the api_version parameter of every payment request built in requestPurchase().
     */
    private static final int API_VERSION = 3;

    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /**
     * Called once in init() through Common.call to get the Activity that the plugin is created
     * for.
     */
    private final Callable<Activity> mActivityGetter;
    private final Callbacks mCallbacks;
    /**
     * Forward map from app SKU to store product ID, copied from the constructor argument so later
     * changes to the caller's map have no effect here.
     */
    private final Map<String, String> mSkuToIdMapping;
    /**
     * Inverse of mSkuToIdMapping, used to turn product IDs in store replies back into SKUs; if two
     * SKUs share one ID, only one of them survives here.
     */
    private final Map<String, String> mIdToSkuMapping;
    /**
     * SKU to purchase token for items held and not yet consumed; read and written only inside the
     * synchronized helpers at the end of the class.
     */
    private final Map<String, String> mOwnedItems;
    private final String mAppKey;
    private final boolean mDevelopment;
    /**
     * SKUs passed to MiscUtils.adjustType to turn a purchase type into a managed or unmanaged one.
     */
    private final Collection<String> mManagedItems;
    /**
     * Source of the numbers in fake tokens; it starts at 0, so the first fake token is FAKE_0.
     */
    private final AtomicInteger mCurrentToken;

    /**
     * Null until init() gets a plugin and again after destroy(); every store request uses whatever
     * value it holds at call time.
     */
    private IapPlugin mImpl;

    public TStoreIAP(Callable<Activity> activityGetter, Callbacks callbacks, String appKey,
                     Map<String, String> skuMapping, Collection<String> managedItems, boolean development)
    {
        // Only appKey is checked here; skuMapping and managedItems are copied right away, so a
        // null for either fails on the copy instead.
        Common.require(appKey != null, "appKey == null");
        this.mActivityGetter = activityGetter;
        this.mCallbacks = callbacks;
        this.mSkuToIdMapping = new ArrayMap<>();
        mSkuToIdMapping.putAll(skuMapping);
        // Built after the copy so both maps describe the same pairs.
        this.mIdToSkuMapping = invertMap(mSkuToIdMapping);
        this.mOwnedItems = new ArrayMap<>();
        this.mAppKey = appKey;
        this.mDevelopment = development;
        this.mManagedItems = new HashSet<>(managedItems);
        this.mCurrentToken = new AtomicInteger();
    }

    @Override
    public void validateSkus(List<String> skus) {
        mLog.trace("validateSkus({})", skus);
        Common.require(skus != null, "skus == null");
        // Every unknown SKU is gathered before throwing, so one call reports all of them, e.g.
        // "Unknown SKUs: a, b".
        List<String> missing = new ArrayList<String>();
        int i = 0;
        for (String id : skus) {
            // The message is formatted on each pass, so i advances once per element and names the
            // position of the null entry.
            Common.require(id != null, String.format("skus[%d] == null", i++));
            if (!mSkuToIdMapping.containsKey(id)) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            String missingString = TextUtils.join(", ", missing);
            throw new IllegalStateException("Unknown SKUs: " + missingString);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        // Capabilities not listed in this switch raise an exception rather than returning false.
        switch (capability) {
            case QUERY_STORE_ITEMS:
                return true;

            case SUBSCRIPTIONS:
                return false;

            case USER_CAN_CHOOSE_AMOUNT:
                return false;

            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public boolean isUserPromoEligible() {
        return false;
    }

    @Override
    public void init() {
        mLog.trace("init()");
        // The mode string depends on mDevelopment; onConnected fires only after the plugin is
        // stored, so callers may send requests from inside that callback.
        IabHelper.getPlugin(Common.call(mActivityGetter), mDevelopment? "development": "release")
                .subscribe(new Action1<IapPlugin>() {
            @Override
            public void call(IapPlugin plugin) {
                mImpl = plugin;
                mCallbacks.onConnected();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mCallbacks.onFailed(throwable);
            }
        });
    }

    @Override
    public void destroy() {
        mLog.trace("destroy()");
        // The null check turns a second destroy(), or one before init() succeeded, into a no-op.
        if (mImpl != null) {
            mImpl.exit();
            mImpl = null;
        }
    }

    @Override
    public void queryStoreItems(final List<String> skus) {
        mLog.trace("queryStoreItems({})", skus);

        // SKUs without a product ID are dropped with a warning, the remaining IDs are split by
        // Common.partition with a size of 40, and each group becomes one product-info request; any
        // reply whose code is not 0 ends the whole stream with an error.
        Observable.from(Common.partition(convertSKUsToIds(skus), 40))
                .flatMap(new Func1<List<String>, Observable<IapResponse>>() {
                    @Override
                    public Observable<IapResponse> call(List<String> products) {
                        return IabHelper.sendCommandRequest(
                                mImpl,
                                IabHelper.buildRequest(mAppKey, "request_product_info", products)
                        );
                    }
                })
                .map(IabHelper.RESPONSE_PARSER)
                .map(IabHelper.<JSONResponse>failUnlessErrorCode(Collections.singletonList(0)))
                .flatMapIterable(new Func1<JSONResponse, Iterable<ItemDescription>>() {
                    @Override
                    public Iterable<ItemDescription> call(JSONResponse response) {
                        // One reply can carry several products; each is turned into an
                        // ItemDescription and the lists from all groups are merged.
                        List<ItemDescription> ret = new ArrayList<>();
                        for (JSONResponse.Product product : response.result.products) {
                            // Products the store returns that have no SKU mapping are skipped, not
                            // reported as errors.
                            final String sku = mIdToSkuMapping.get(product.id);
                            if (sku == null) {
                                mLog.warn("Unknown product ID {} - ignore", product.id);
                                continue;
                            }

                            final String kind = product.kind;
                            // Prices are whole won, e.g. price 1200 becomes "₩1200" with no
                            // grouping separator, and the same number is passed as the double
                            // amount.
                            final String price = String.format(Locale.ENGLISH, "₩%d", product.price);
                            final InAppPurchaseType iapType;
                            // Store kinds map to unmanaged for consumable and managed for
                            // non-consumable; any other kind is marked UNKNOWN.
                            if (kind.equals("consumable")) {
                                iapType = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                            } else if (kind.equals("non-consumable")) {
                                iapType = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                            } else {
                                iapType = InAppPurchaseType.UNKNOWN;
                            }

                            ret.add(new ItemDescription(
                                sku, product.name, null,
                                iapType,
                                price, (double)product.price, "KRW"));
                        }
                        return ret;
                    }
                })
                .toList()
                .subscribe(new Action1<List<ItemDescription>>() {
                    @Override
                    public void call(List<ItemDescription> downloaded) {
                        // toList waits for every group, so this fires once with the SKUs as
                        // requested, unknown ones included, and the items found.
                        mCallbacks.onQueryStoreItemsSuccessful(skus, downloaded);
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
        // Only the plain INAPPPURCHASE type is accepted; whether the item counts as managed is
        // decided after the purchase from mManagedItems.
        if (type != InAppPurchaseType.INAPPPURCHASE) {
            mCallbacks.onPurchaseFailed(new UnsupportedOperationException("Unsupported item type: " + type), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            return;
        } else if (hasItem(sku)) {
            final String m = String.format("Item '%s' already owned, If it's unmanaged, it must be confirmed first", sku);
            mCallbacks.onPurchaseFailed(new IllegalStateException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            return;
        }

        final String productId = mSkuToIdMapping.get(sku);
        if (productId == null) {
            final String m = String.format("Unknown SKU '%s", sku);
            mCallbacks.onPurchaseFailed(new IllegalStateException(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            return;
        }

        // Builds a query-style string such as appid=KEY&product_id=ID&api_version=3 for the
        // payment request.
        final String request = Common.str("appid=", mAppKey, "&product_id=", productId, "&api_version=", API_VERSION);
        IabHelper.sendPaymentRequest(mImpl, request)
                .map(IabHelper.RESPONSE_PARSER)
                .map(new Func1<JSONResponse, JSONResponse>() {
                    @Override
                    public JSONResponse call(JSONResponse jsonResponse) {
                        final int intCode = jsonResponse.result.getIntCode();
                        // Code 0 passes the reply on, 9100 becomes a CancellationException so the
                        // error handler below can report a cancel, and any other code becomes an
                        // error built by IabHelper.
                        if (intCode == 0) {
                            return jsonResponse;
                        } else if (intCode == 9100) {
                            throw new CancellationException();
                        } else {
                            throw IabHelper.exceptionWithErrorCode(jsonResponse);
                        }
                    }
                })
                .subscribe(new Action1<JSONResponse>() {
                    @Override
                    public void call(JSONResponse response) {
                        // The requested type is refined here, using whether the SKU is listed as
                        // managed.
                        final InAppPurchaseType adjustedType = MiscUtils.adjustType(type, mManagedItems.contains(sku));
                        final String data = response.result.receipt;
                        // The store's token is recorded as the owned entry for this SKU, replacing
                        // any earlier one, and is also the token placed in the receipt.
                        final String token = setToken(sku, response.result.token);
                        final Receipt receipt = new Receipt(sku, token, null, data, null, adjustedType);
                        mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A cancel is reported through its own callback and never through
                        // onPurchaseFailed.
                        if (throwable instanceof CancellationException) {
                            mCallbacks.onPurchaseCancelled(sku);
                        } else {
                            mCallbacks.onPurchaseFailed(throwable, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                        }
                    }
                });
    }

    @Override
    public void confirm(String token, final String sku, final InAppPurchaseType type) {
        mLog.trace("confirm({}, {}, {})", token, sku, type);
        // Only unmanaged items are consumed at the store; for other types the SKU stays in
        // mOwnedItems. The token argument is only logged.
        if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            mLog.debug("Item {} is not consumable - ignore", sku);
            return;
        }

        // An unknown SKU also returns early and leaves any owned entry in place.
        final String productId = mSkuToIdMapping.get(sku);
        if (productId == null) {
            mLog.warn("Failed to map SKU \"{}\" to Id - ignore", sku);
            return;
        }

        // Sends one change_product_properties command with subtract_points for just this product
        // ID, and only result code 0 counts as success.
        IabHelper.sendCommandRequest(
                mImpl,
                IabHelper.buildRequest(mAppKey, "change_product_properties", "subtract_points", Collections.singletonList(productId))
        )
                .map(IabHelper.RESPONSE_PARSER)
                .map(IabHelper.<JSONResponse>failUnlessErrorCode(Collections.singletonList(0)))
                .subscribe(new Observer<JSONResponse>() {
                    @Override
                    public void onCompleted() {
                        // The SKU is released once the store answers with code 0. An error code
                        // or a stream error keeps it owned.
                        consumeItem(sku);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is only logged; no callback reaches the app and the SKU stays
                        // owned.
                        mLog.error("confirm() failed", e);
                    }

                    @Override
                    public void onNext(JSONResponse response) {

                    }
                });
    }

    @Override
    public void queryOwnedItems() {
        mLog.trace("queryOwnedItems()");
        // Passing null asks for the history without a product list.
        final String request = IabHelper.buildRequest(mAppKey, "request_purchase_history", null);
        // Result codes 0 and 3001 are both accepted; products may then be null, which yields an
        // empty receipt list instead of a failure.
        IabHelper.sendCommandRequest(mImpl, request)
                .map(IabHelper.RESPONSE_PARSER)
                .map(IabHelper.<JSONResponse>failUnlessErrorCode(Arrays.asList(0, 3001)))
                .subscribe(new Action1<JSONResponse>() {
                    @Override
                    public void call(JSONResponse response) {
                        List<String> skus = new ArrayList<>();
                        List<InAppPurchaseType> types = new ArrayList<>();

                        if (response.result.products != null) {
                            for (JSONResponse.Product product : response.result.products) {
                                int validity = product.validity;
                                if (validity == 0) {
                                    // Item disabled
                                    continue;
                                }

                                final String sku = mIdToSkuMapping.get(product.id);
                                if (sku == null) {
                                    mLog.warn("Unknown product ID: \"{}\" - ignore", product.id);
                                    continue;
                                }

                                // skus and types are appended in the same pass after the same
                                // checks, so index i in one list matches index i in the other.
                                skus.add(sku);

                                final String kind = product.kind;
                                InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
                                // Both store kinds start as INAPPPURCHASE and adjustType narrows
                                // them below; other kinds stay UNKNOWN before adjustment.
                                if (kind.equals("consumable") || kind.equals("non-consumable")) {
                                    type = InAppPurchaseType.INAPPPURCHASE;
                                }
                                types.add(type);
                            }
                        }

                        int count = skus.size();
                        List<Receipt> receipts = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            final String sku = skus.get(i);
                            // A SKU bought earlier in this session keeps its stored store token;
                            // any other gets a fake token that is stored too, so the SKU then
                            // counts as owned until confirmed.
                            final String token = generateToken(sku);
                            Receipt r = new Receipt(sku, token, null, null, null, MiscUtils.adjustType(types.get(i), mManagedItems.contains(sku)));
                            receipts.add(r);
                        }

                        // History entries are never unreadable, so the errors list is always empty.
                        mCallbacks.onQueryOwnedItemsSuccessful(receipts, Collections.<Throwable>emptyList());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The failure is logged and then passed to the app.
                        mLog.error("queryOwnedItems() failed", throwable);
                        mCallbacks.onQueryOwnedItemsFailed(throwable);
                    }
                });
    }

    /**
     * Swaps keys and values; when two keys share a value, the entry visited last wins.
     */
    private static Map<String, String> invertMap(Map<String, String> map) {
        Map<String, String> ret = new ArrayMap<>();
        for (Map.Entry<String, String> p : map.entrySet()) {
            ret.put(p.getValue(), p.getKey());
        }
        return ret;
    }

    /**
     * Keeps the order of the input and skips SKUs with no mapping, so the result can be shorter
     * than the input or empty.
     */
    private List<String> convertSKUsToIds(List<String> skus) {
        List<String> ret = new ArrayList<>();
        for (String sku : skus) {
            String id = mSkuToIdMapping.get(sku);
            if (id == null) {
                mLog.warn("Unknown SKU \"{}\" - ignore", sku);
                continue;
            }
            ret.add(id);
        }
        return ret;
    }

    /**
     * The owned-items helpers synchronize on this instance, so reads and writes of mOwnedItems all
     * use one lock.
     */
    private synchronized boolean hasItem(String sku) {
        return mOwnedItems.containsKey(sku);
    }

    private synchronized void consumeItem(String sku) {
        // Removing a SKU that is not present leaves the map unchanged.
        mOwnedItems.remove(sku);
    }

    // Returns the stored token for the SKU, generating a fake one if none is stored yet
    private synchronized String generateToken(String sku) {
        String ret = mOwnedItems.get(sku);
        if (ret == null) {
            // The counter advances only when a new fake token is made, e.g. two unknown SKUs in a
            // row get FAKE_0 and FAKE_1.
            final int token = mCurrentToken.getAndIncrement();
            ret = String.format(Locale.ENGLISH, "FAKE_%d", token);
            mOwnedItems.put(sku, ret);
        }
        return ret;
    }

    private synchronized String setToken(String sku, String token) {
        // Overwrites any token already stored for the SKU, whether real or fake.
        mOwnedItems.put(sku, token);
        return token;
    }

}
