/*
 * Stand-in for Google Play's billing service: a store that answers unpaid. Billing is supported;
 * item details come from a catalogue a test may fill (empty by default), at most 20 skus a call;
 * nothing is owned; every buy intent is refused as billing unavailable; consuming what is not
 * owned answers "not owned"; nobody is promo eligible. Only a test's own calls make it sell
 * (sellWith) or own something (addOwned). While not reachable, every call throws RemoteException.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingStore extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int NOT_PROMO_ELIGIBLE = 10;
    private static final int MAX_SKUS = 20;

    public volatile boolean reachable = true;
    public volatile boolean subscriptionsSupported = true;

    private final Map<String, JSONObject> catalogue = new ConcurrentHashMap<String, JSONObject>();
    /** token to {type, data, signature} */
    private final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();
    private volatile PendingIntent buyIntent;

    /** Puts an item in the catalogue; type is "inapp" or "subs". */
    public void addItem(String sku, String type, String title, String price, long priceMicros, String currency)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", title).put("price", price).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency));
    }

    /** A test's own call: from now on a buy intent is answered with this one. */
    public void sellWith(PendingIntent intent) {
        buyIntent = intent;
    }

    /** A test's own call: the store holds this purchase. */
    public void addOwned(String type, String token, String data, String signature) {
        owned.put(token, new String[] {type, data, signature});
    }

    private void check() throws RemoteException {
        if (!reachable) {
            throw new RemoteException("billing service unreachable");
        }
    }

    private boolean supports(String type) {
        return "inapp".equals(type) || ("subs".equals(type) && subscriptionsSupported);
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        check();
        return supports(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        check();
        final ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.size() > MAX_SKUS) {
            return response(DEVELOPER_ERROR);
        }
        final ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            final JSONObject item = catalogue.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        final Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Sku and type go unused, so any sku, unknown or owned, gets the same intent. Play answers
     * item unavailable or already owned.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException {
        check();
        final PendingIntent intent = buyIntent;
        if (intent == null) {
            return response(BILLING_UNAVAILABLE);
        }
        final Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", intent);
        return bundle;
    }

    /**
     * No continuation token is ever returned, so one call lists all. Play may page long lists with
     * INAPP_CONTINUATION_TOKEN.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        check();
        if (!supports(type)) {
            return response(BILLING_UNAVAILABLE);
        }
        final ArrayList<String> skus = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                skus.add(skuOf(purchase[1]));
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        final Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static String skuOf(String data) {
        try {
            return new JSONObject(data).optString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        check();
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    @Override
    public int isPromoEligible(int apiVersion, String packageName, String type) throws RemoteException {
        check();
        return NOT_PROMO_ELIGIBLE;
    }
}
