/*
 * Tests TStoreIAP against IapPlugin, whose products, held items and selling switch are set through
 * static methods, and whose log lines go to System.out, which is captured in out. setUp turns
 * selling off, so purchases are cancelled until a test calls sellPayments(true); tearDown restores
 * standard output. connect() maps game SKUs to store product ids, lists the managed SKUs, runs
 * init and idles the main looper. Callback results land in events, and tests read them mostly
 * through last().
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.skplanet.dodo.IapPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TStoreIAPTest {

    private Activity activity;
    private final List<Object> events = new ArrayList<Object>();
    /**
     * Collects what IapPlugin prints, so tests can assert on calls such as getPlugin and exit.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    private final AInAppPurchase.Callbacks callbacks = new AInAppPurchase.Callbacks() {
        public void onConnected() {
            events.add("connected");
        }

        public void onFailed(Throwable error) {
            events.add("failed");
        }

        public void onUserPromoEligibleUpdated(boolean eligible) {
        }

        public void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items) {
            events.add(items);
        }

        public void onQueryStoreItemsFailed(Throwable error) {
            events.add("items failed " + error);
        }

        public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
            events.add(receipt);
        }

        public void onPurchaseFailed(Throwable error, String token, String sku, ResponseOrigin origin) {
            events.add("purchase failed " + error.getClass().getSimpleName() + " " + sku);
        }

        public void onPurchaseCancelled(String sku) {
            events.add("cancelled " + sku);
        }

        public void onQueryOwnedItemsSuccessful(List<Receipt> owned, List<Throwable> errors) {
            events.add(owned);
        }

        public void onQueryOwnedItemsFailed(Throwable error) {
            events.add("owned failed");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IapPlugin.sellPayments(false);
        stdout = System.out;
        // Autoflush on, so the output is in out as soon as it is printed.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TStoreIAP connect(Map<String, String> skuMapping, String... managed) {
        TStoreIAP iap = new TStoreIAP(new Callable<Activity>() {
            public Activity call() {
                return activity;
            }
        }, callbacks, "tstore-app", skuMapping, Arrays.asList(managed), true);
        iap.init();
        idle();
        return iap;
    }

    private Object last() {
        // Throws if no event was recorded, so each call follows an action that reports something.
        return events.get(events.size() - 1);
    }

    @Test
    public void initGetsThePluginAndSkusAreValidated() {
        TStoreIAP iap = connect(Collections.singletonMap("gems", "0900001"));
        assertEquals(Collections.singletonList("connected"), events);
        assertTrue(out.toString().contains("IapPlugin.getPlugin(development)"));
        iap.validateSkus(Arrays.asList("gems"));
        try {
            iap.validateSkus(Arrays.asList("gems", "coins", "vip"));
            fail("unmapped skus accepted");
        } catch (IllegalStateException e) {
            // The unmapped SKUs are named in the order given, joined with ", ".
            assertEquals("Unknown SKUs: coins, vip", e.getMessage());
        }
        // A null list and a list that contains null are both refused with
        // IllegalArgumentException, not IllegalStateException.
        for (List<String> bad : Arrays.asList(null, Arrays.asList("gems", null))) {
            try {
                iap.validateSkus(bad);
                fail("null accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void storeItemsAreAskedInBatchesAndPricedInWon() throws Exception {
        Map<String, String> mapping = new HashMap<String, String>();
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < 45; i++) {
            // Example: i = 12 gives product "0910012" priced 1012 won; only item0 is
            // non-consumable and also listed as managed.
            mapping.put("item" + i, "09100" + i);
            skus.add("item" + i);
            IapPlugin.addProduct("09100" + i, "Item " + i, i == 0 ? "non-consumable" : "consumable", 1000 + i);
        }
        mapping.put("nameless", "0910099");
        IapPlugin.addProduct("0910099", null, "consumable", 1000);
        TStoreIAP iap = connect(mapping, "item0");
        iap.queryStoreItems(skus);
        idle();
        @SuppressWarnings("unchecked")
        List<ItemDescription> items = (List<ItemDescription>) last();
        // All 45 products arrive in one callback, whatever batches the store is asked in.
        assertEquals(45, items.size());
        for (ItemDescription item : items) {
            int i = Integer.parseInt(item.sku.substring(4));
            assertEquals("₩" + (1000 + i), item.price);
            assertEquals("KRW", item.currencyCode);
            assertEquals(i == 0 ? InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED, item.type);
        }
        iap.queryStoreItems(Arrays.asList("nameless"));
        idle();
        // A product without a name fails the whole query with IllegalArgumentException.
        assertTrue(last().toString().startsWith("items failed java.lang.IllegalArgumentException: response.result.products[?].name == null"));
    }

    @Test
    public void purchaseIsCancelledUnpaidAndSoldWhenTheStoreSells() throws Exception {
        IapPlugin.addProduct("0920001", "Gems", "consumable", 1100);
        IapPlugin.addProduct("0920002", "VIP", "non-consumable", 5500);
        Map<String, String> mapping = new HashMap<String, String>();
        mapping.put("gems", "0920001");
        mapping.put("vip", "0920002");
        TStoreIAP iap = connect(mapping, "vip");
        iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, null);
        idle();
        // Selling is off, so the purchase ends as a cancellation of that SKU.
        assertEquals("cancelled gems", last());
        IapPlugin.sellPayments(true);
        iap.requestPurchase("vip", InAppPurchaseType.INAPPPURCHASE, null);
        idle();
        Receipt receipt = (Receipt) last();
        assertTrue(receipt.token.startsWith("TX"));
        // The receipt data combines the store's product id and the TX transaction token.
        assertEquals("receipt:0920002:" + receipt.token, receipt.data);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, receipt.type);
        iap.requestPurchase("vip", InAppPurchaseType.INAPPPURCHASE, null);
        // Read without idling, so buying an already bought managed item fails within
        // requestPurchase with IllegalStateException.
        assertEquals("purchase failed IllegalStateException vip", last());
        iap.requestPurchase("unknown", InAppPurchaseType.INAPPPURCHASE, null);
        assertEquals("purchase failed IllegalStateException unknown", last());
        iap.requestPurchase("gems", InAppPurchaseType.SUBSCRIPTION, null);
        // Subscriptions are refused with UnsupportedOperationException.
        assertEquals("purchase failed UnsupportedOperationException gems", last());
    }

    @Test
    public void confirmSubtractsAndOwnedItemsKeepTheirTokens() throws Exception {
        IapPlugin.addProduct("0930001", "Gems", "consumable", 1100);
        IapPlugin.addProduct("0930002", "VIP", "non-consumable", 5500);
        IapPlugin.addProduct("0930003", "Boost", null, 900);
        Map<String, String> mapping = new HashMap<String, String>();
        mapping.put("gems", "0930001");
        mapping.put("vip", "0930002");
        mapping.put("boost", "0930003");
        TStoreIAP iap = connect(mapping, "vip");
        IapPlugin.sellPayments(true);
        iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, null);
        iap.requestPurchase("vip", InAppPurchaseType.INAPPPURCHASE, null);
        idle();
        Receipt vip = (Receipt) last();
        iap.queryOwnedItems();
        idle();
        @SuppressWarnings("unchecked")
        List<Receipt> owned = (List<Receipt>) last();
        List<String> tokens = new ArrayList<String>();
        for (Receipt receipt : owned) {
            if (receipt.sku.equals("vip")) {
                tokens.add(receipt.token);
            }
        }
        // The owned VIP keeps the token of its purchase receipt.
        assertEquals(Collections.singletonList(vip.token), tokens);
        // Events at this point: connected, gems receipt, vip receipt, owned list, so three back is
        // the gems receipt.
        Receipt gems = (Receipt) events.get(events.size() - 3);
        iap.confirm(gems.token, "gems", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        idle();
        // Confirming the unmanaged gems frees the product in the store, while VIP stays held.
        assertFalse(IapPlugin.holds("0930001"));
        assertTrue(IapPlugin.holds("0930002"));
        iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, null);
        idle();
        assertTrue(last() instanceof Receipt);
        // a bought product that the history lists without its kind fails the query
        iap.requestPurchase("boost", InAppPurchaseType.INAPPPURCHASE, null);
        idle();
        iap.queryOwnedItems();
        idle();
        assertEquals("owned failed", last());
        // Two back from "owned failed" is the boost receipt; confirming it still frees the product
        // even though the query failed.
        iap.confirm(((Receipt) events.get(events.size() - 2)).token, "boost", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        idle();
        assertFalse(IapPlugin.holds("0930003"));
    }

    @Test
    public void onlyStoreQueriesAreSupportedAndDestroyExitsOnce() {
        TStoreIAP iap = connect(Collections.<String, String>emptyMap());
        assertTrue(iap.isSupported(StoreCapability.QUERY_STORE_ITEMS));
        assertFalse(iap.isSupported(StoreCapability.SUBSCRIPTIONS));
        assertFalse(iap.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT));
        iap.destroy();
        iap.destroy();
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // exit calls: exactly one despite two destroys.
        assertEquals(1, out.toString().split("IapPlugin.exit\\(\\)", -1).length - 1);
    }
}
