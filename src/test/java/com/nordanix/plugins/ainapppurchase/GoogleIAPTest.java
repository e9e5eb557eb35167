/*
 * Exercises GoogleIAP against UnpaidBillingStore, which setUp registers as the service bound for
 * the billing BIND intent, together with a fresh 1024-bit RSA key pair. The public key is handed
 * to GoogleIAP in Base64, and the private key signs the purchase JSON the tests build, so a
 * matching signature is accepted and a mismatched one rejected. connect() makes a GoogleIAP whose
 * only managed SKU is "vip", runs init and waits for "promo false", the second event after
 * connecting. Callbacks append strings, lists or receipts to a synchronized events list that tests
 * read by position or by content. onConnected lets a test act inside the connect callback, and
 * hold can block owned-items callbacks on the billing thread so that work queued behind them runs
 * in a known order.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingStore;
import com.nordanix.plugins.aads.AdsTest;
import com.nordanix.plugins.ainapppurchase.googlev3.AInAppPurchaseOpenHelper;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {

    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    private Activity activity;
    private Application application;
    private UnpaidBillingStore store;
    private KeyPair keys;
    /**
     * Synchronized because callbacks arrive on the billing thread while the test thread reads the
     * list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    /** What the game does when connected, on the GoogleIAP that connect() made. */
    private Runnable onConnected;
    private GoogleIAP current;
    /** While set, an owned-items callback holds the billing thread until it is counted down. */
    private volatile CountDownLatch hold;

    private final AInAppPurchase.Callbacks callbacks = new AInAppPurchase.Callbacks() {
        public void onConnected() {
            events.add("connected");
            if (onConnected != null) {
                onConnected.run();
            }
        }

        public void onFailed(Throwable error) {
            events.add("failed");
        }

        public void onUserPromoEligibleUpdated(boolean eligible) {
            events.add("promo " + eligible);
        }

        public void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items) {
            events.add(items);
        }

        public void onQueryStoreItemsFailed(Throwable error) {
            events.add("items failed");
        }

        public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
            events.add(receipt);
        }

        public void onPurchaseFailed(Throwable error, String token, String sku, ResponseOrigin origin) {
            events.add("purchase failed " + error.getClass().getSimpleName() + " " + token + " " + sku);
        }

        public void onPurchaseCancelled(String sku) {
            events.add("cancelled " + sku);
        }

        public void onQueryOwnedItemsSuccessful(List<Receipt> owned, List<Throwable> errors) {
            events.add(owned);
            events.add(errors);
            // Blocks here only while a test has set hold, which keeps the billing thread busy
            // until the test counts the latch down.
            hold();
        }

        public void onQueryOwnedItemsFailed(Throwable error) {
            events.add("owned failed");
            hold();
        }
    };

    private void hold() {
        // Read once into a local, so a test clearing hold at the same moment cannot cause a null
        // await.
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        application = activity.getApplication();
        store = new UnpaidBillingStore();
        // Makes any bindService for BIND connect to the fake store; declareActionUnbindable can
        // later make that bind fail.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName("com.android.vending", "BillingService"), store);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private GoogleIAP connect() throws Exception {
        // Cleared before init, so every test sees "connected" and "promo false" as its first two
        // events.
        events.clear();
        GoogleIAP iap = new GoogleIAP(new Callable<Activity>() {
            public Activity call() {
                return activity;
            }
        }, callbacks, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), Arrays.asList("vip"));
        // Kept so that onConnected can query the instance being connected.
        current = iap;
        iap.init();
        waitFor("promo false");
        return iap;
    }

    private void waitFor(final Object event) throws Exception {
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    private void waitForCount(final int count) throws Exception {
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    private String purchase(String sku, String token) throws Exception {
        // purchaseState 0 gives a completed purchase; tests change it to 1 or 2 to get rejected
        // states, and the token also forms the orderId.
        return new JSONObject().put("orderId", "order-" + token).put("packageName", "com.nordanix.espionage")
                .put("productId", sku).put("purchaseState", 0).put("developerPayload", "payload")
                .put("purchaseToken", token).toString();
    }

    private String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64 without line breaks; a signature over different
        // JSON makes the receipt fail verification.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Requests a purchase and answers the store's purchase screen with the given result. */
    private void buy(GoogleIAP iap, String sku, int resultCode, Intent result) throws Exception {
        iap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE, "payload");
        final List<Intent> started = new ArrayList<Intent>();
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Only intents with an explicit component count, so the helper activity is built
                // from the first such intent.
                if (next != null && next.getComponent() != null) {
                    started.add(next);
                }
                return !started.isEmpty();
            }
        });
        OnActivityResultHelperActivity helper = Robolectric.buildActivity(OnActivityResultHelperActivity.class, started.get(0))
                .setup().get();
        // The helper must have started the store's purchase intent with request code 1001, the
        // code it expects back in the result.
        assertEquals(1001, shadowOf(helper).getLastIntentSenderRequest().requestCode);
        shadowOf(helper).callOnActivityResult(1001, resultCode, result);
        assertTrue(helper.isFinishing());
    }

    private static Intent answer(int response, String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void initConnectsAndRefusedBindFails() throws Exception {
        connect();
        assertEquals(Arrays.asList("connected", "promo false"), events.subList(0, 2));
        events.clear();
        shadowOf(application).declareActionUnbindable(BIND.getAction());
        new GoogleIAP(new Callable<Activity>() {
            public Activity call() {
                return activity;
            }
        }, callbacks, "key", Collections.<String>emptyList()).init();
        // Checked right after init without idling, so a refused bind must be reported as "failed"
        // within init itself.
        assertEquals(Collections.singletonList("failed"), events);
    }

    @Test
    public void storeItemsAreAskedInChunks() throws Exception {
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < 25; i++) {
            skus.add("item" + i);
            store.addItem("item" + i, "inapp", "Item " + i, "$0.99", 990000, "USD");
        }
        store.addItem("vip", "inapp", "VIP", "$4.99", 4990000, "USD");
        store.addItem("monthly", "subs", "Monthly", "$1.99", 1990000, "USD");
        skus.addAll(Arrays.asList("vip", "monthly", "unknown"));
        GoogleIAP iap = connect();
        iap.queryStoreItems(skus);
        // Events: connected, promo false, then the item list at index 2.
        waitForCount(3);
        @SuppressWarnings("unchecked")
        List<ItemDescription> items = (List<ItemDescription>) events.get(2);
        // 28 SKUs are asked for, but "unknown" is not in the store, so 27 descriptions come back.
        assertEquals(27, items.size());
        for (ItemDescription item : items) {
            if (item.sku.equals("monthly")) {
                assertEquals(InAppPurchaseType.SUBSCRIPTION, item.type);
            } else if (item.sku.equals("vip")) {
                // "vip" is managed because connect() lists it as managed; other in-app items are
                // unmanaged, and the subs type becomes SUBSCRIPTION.
                assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, item.type);
                // The store's 4990000 micro-units become 4.99.
                assertEquals(4.99, item.priceValue, 1e-9);
                assertEquals("$4.99", item.price);
                assertEquals("USD", item.currencyCode);
            } else {
                assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, item.type);
            }
        }
    }

    @Test
    public void purchaseIsRefusedCancelledSoldOrRejected() throws Exception {
        GoogleIAP iap = connect();
        iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, "payload");
        // With nothing to sell, the request fails with a RequestFailedException and no token.
        waitFor("purchase failed RequestFailedException null gems");
        store.sellWith(PendingIntent.getActivity(application, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        buy(iap, "gems", Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // A cancelled purchase is reported with a null SKU.
        assertTrue(events.contains("cancelled null"));
        String good = purchase("gems", "tok-1");
        buy(iap, "gems", Activity.RESULT_OK, answer(0, good, sign(good)));
        Receipt receipt = (Receipt) events.get(events.size() - 1);
        assertEquals("tok-1", receipt.token);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, receipt.type);
        assertEquals(good, receipt.data);
        String forged = purchase("gems", "tok-2");
        // The data for tok-2 carries the signature of tok-3's JSON, so the receipt is rejected and
        // the failure names tok-2.
        buy(iap, "gems", Activity.RESULT_OK, answer(0, forged, sign(purchase("gems", "tok-3"))));
        assertEquals("purchase failed ReceiptRejectedException tok-2 gems", events.get(events.size() - 1));
        // purchaseState 2 is neither accepted nor rejected: it fails with
        // UnsupportedOperationException and no token.
        String pending = new JSONObject(purchase("gems", "tok-4")).put("purchaseState", 2).toString();
        buy(iap, "gems", Activity.RESULT_OK, answer(0, pending, sign(pending)));
        assertEquals("purchase failed UnsupportedOperationException null gems", events.get(events.size() - 1));
    }

    /**
     * Counts tokens still waiting in the unconsumed table of the plugin's own database.
     */
    private int unconsumed() {
        AInAppPurchaseOpenHelper helper = new AInAppPurchaseOpenHelper(application);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT token FROM unconsumed", null);
        try {
            return c.getCount();
        } finally {
            c.close();
            helper.close();
        }
    }

    @Test
    public void confirmedUnmanagedPurchaseIsConsumedEvenAfterAFailure() throws Exception {
        String data = purchase("gems", "tok-1");
        store.addOwned("inapp", "tok-1", data, sign(data));
        GoogleIAP iap = connect();
        // With the store unreachable, the unmanaged confirm stays queued in the database.
        store.reachable = false;
        iap.confirm("tok-1", "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        iap.confirm("tok-0", "vip", InAppPurchaseType.INAPPPURCHASE_MANAGED);
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only tok-1 is stored; the managed confirm of tok-0 adds no row.
                return unconsumed() == 1;
            }
        });
        iap.destroy();
        store.reachable = true;
        // the game asks twice for its owned items on connecting, the first time while the store
        // can't be reached: the drain of the left token is submitted behind the second query
        onConnected = new Runnable() {
            public void run() {
                store.reachable = false;
                current.queryOwnedItems();
                current.queryOwnedItems();
            }
        };
        hold = new CountDownLatch(1);
        // connect() returns after the promo event, while the first owned query's failure callback
        // is blocked by hold.
        connect();
        onConnected = null;
        waitFor("owned failed");
        // The store is reachable again before the latch opens, so the second query and the drain
        // queued behind it succeed.
        store.reachable = true;
        hold.countDown();
        waitForCount(5);
        assertTrue(events.contains("owned failed"));
        // The second query ends with empty receipt and error lists.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList()), events.subList(events.size() - 2, events.size()));
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The token left from before destroy is consumed once the store is reachable.
                return unconsumed() == 0;
            }
        });
        hold = null;
        // Without subscription support the owned-items query fails as a whole.
        store.subscriptionsSupported = false;
        connect().queryOwnedItems();
        waitFor("owned failed");
    }

    @Test
    public void ownedItemsSeparateGoodAndRejectedReceipts() throws Exception {
        String good = purchase("vip", "tok-a");
        store.addOwned("inapp", "tok-a", good, sign(good));
        // tok-b carries tok-a's signature, so it is rejected; tok-c has purchaseState 1 and fails
        // with UnsupportedOperationException.
        store.addOwned("inapp", "tok-b", purchase("gems", "tok-b"), sign(good));
        String cancelled = new JSONObject(purchase("gems", "tok-c")).put("purchaseState", 1).toString();
        store.addOwned("inapp", "tok-c", cancelled, sign(cancelled));
        GoogleIAP iap = connect();
        iap.queryOwnedItems();
        waitForCount(4);
        @SuppressWarnings("unchecked")
        List<Receipt> owned = (List<Receipt>) events.get(2);
        assertEquals(1, owned.size());
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, owned.get(0).type);
        @SuppressWarnings("unchecked")
        List<Throwable> errors = (List<Throwable>) events.get(3);
        List<String> unusable = new ArrayList<String>();
        for (Throwable error : errors) {
            unusable.add(error instanceof ReceiptRejectedException ? ((ReceiptRejectedException) error).getReceipt().token
                    : error.getClass().getSimpleName());
        }
        // Sorted, because the order of the errors is not fixed.
        Collections.sort(unusable);
        assertEquals(Arrays.asList("UnsupportedOperationException", "tok-b"), unusable);
    }

    @Test
    public void capabilitiesAndDestroy() throws Exception {
        GoogleIAP iap = connect();
        assertTrue(iap.isSupported(StoreCapability.SUBSCRIPTIONS));
        assertTrue(iap.isSupported(StoreCapability.QUERY_STORE_ITEMS));
        assertFalse(iap.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT));
        String data = purchase("gems", "tok-9");
        store.addOwned("inapp", "tok-9", data, sign(data));
        // a consume still queued when the game destroys the store runs to its end
        hold = new CountDownLatch(1);
        iap.queryOwnedItems();
        // The consume is queued behind the owned query, whose callback is blocked by hold, so
        // destroy runs while the consume is still pending.
        iap.confirm("tok-9", "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        iap.destroy();
        // destroy unbinds the one service connection straight away.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        hold.countDown();
        AdsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Asks the store itself with getPurchases version 3: the in-app list empties once
                // the queued consume has finished.
                return store.getPurchases(3, "com.nordanix.espionage", "inapp", null)
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
            }
        });
    }
}
