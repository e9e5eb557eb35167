/*
 * Stand-in for the T store (SK planet) in-app purchase plug-in: a store that answers unpaid. It
 * reads the payment query string and the command JSON ("method" and "param"), accepts a request
 * with the returned Bundle (req.rescode 0) and then answers on the main looper with the response
 * JSON. Products come from a catalogue a test may fill (at most 40 ids a request); a payment is
 * cancelled (code 9100) unless a test's own call made the store sell, and then it is held as
 * bought until subtract_points removes it.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    private static final int MAX_PRODUCTS = 40;
    private static final Map<String, JSONObject> catalogue = new ConcurrentHashMap<String, JSONObject>();
    private static final Set<String> bought = new CopyOnWriteArraySet<String>();
    private static final AtomicInteger requests = new AtomicInteger();
    private static volatile boolean selling;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean exited;

    private IapPlugin() {
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        System.out.println("IapPlugin.getPlugin(" + mode + ")");
        return new IapPlugin();
    }

    /** Puts a product in the catalogue; kind is "consumable" or "non-consumable", the price in won. */
    public static void addProduct(String id, String name, String kind, int price) throws JSONException {
        catalogue.put(id, new JSONObject().put("id", id).put("name", name).put("kind", kind).put("price", price)
                .put("validity", 1));
    }

    /** A test's own call: payments are sold from now on. */
    public static void sellPayments(boolean sell) {
        selling = sell;
    }

    /** Whether the store holds the product as bought. */
    public static boolean holds(String id) {
        return bought.contains(id);
    }

    public Bundle sendPaymentRequest(String request, final RequestCallback callback) {
        final String productId = Uri.parse("?" + request).getQueryParameter("product_id");
        if (exited || productId == null) {
            return accepted(false);
        }
        final String id = String.valueOf(requests.incrementAndGet());
        final JSONObject result = new JSONObject();
        try {
            if (!selling) {
                result.put("code", "9100").put("message", "cancelled by the user");
            } else if (!catalogue.containsKey(productId)) {
                result.put("code", "1001").put("message", "unknown product");
            } else {
                bought.add(productId);
                result.put("code", "0").put("message", "success").put("txid", "TX" + id)
                        .put("receipt", "receipt:" + productId + ":TX" + id);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(callback, id, "purchase", result);
        return accepted(true);
    }

    public Bundle sendCommandRequest(String request, final RequestCallback callback) {
        final String id = String.valueOf(requests.incrementAndGet());
        try {
            final JSONObject command = new JSONObject(request);
            final String method = command.getString("method");
            final JSONArray ids = command.getJSONObject("param").optJSONArray("product_id");
            if (exited || (ids != null && ids.length() > MAX_PRODUCTS)) {
                return accepted(false);
            }
            final JSONArray products = new JSONArray();
            if ("request_product_info".equals(method)) {
                for (int i = 0; i < ids.length(); i++) {
                    final JSONObject product = catalogue.get(ids.getString(i));
                    if (product != null) {
                        products.put(product);
                    }
                }
            } else if ("request_purchase_history".equals(method)) {
                for (String bought : IapPlugin.bought) {
                    products.put(catalogue.get(bought));
                }
            } else if ("change_product_properties".equals(method)) {
                for (int i = 0; i < ids.length(); i++) {
                    final boolean removed = bought.remove(ids.getString(i));
                    products.put(new JSONObject().put("id", ids.getString(i)).put("status",
                            new JSONObject().put("code", removed ? "0000" : "9999").put("message", removed ? "success" : "not held")));
                }
            } else {
                return accepted(false);
            }
            answer(callback, id, method, new JSONObject().put("code", "0").put("message", "success")
                    .put("product", products));
            return accepted(true);
        } catch (JSONException e) {
            return accepted(false);
        }
    }

    public void exit() {
        System.out.println("IapPlugin.exit()");
        exited = true;
    }

    private static Bundle accepted(boolean accepted) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req.rescode", accepted ? 0 : 1);
        bundle.putString("req.resmsg", accepted ? "accepted" : "rejected");
        return bundle;
    }

    private void answer(final RequestCallback callback, final String id, final String method, final JSONObject result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(new IapResponse(new JSONObject().put("api_version", "3").put("identifier", id)
                            .put("method", method).put("result", result).toString()));
                } catch (JSONException e) {
                    callback.onError(id, "9999", e.getMessage());
                }
            }
        });
    }
}
