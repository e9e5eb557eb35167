/*
 * Wraps requests to the IapPlugin payment plugin in RxJava Observables and turns its replies into
 * checked JSONResponse objects. A caller gets the plugin from getPlugin and builds a JSON request
 * string with buildRequest. It sends that string with sendPaymentRequest or sendCommandRequest,
 * then maps the reply through RESPONSE_PARSER and failUnlessErrorCode. Each request reports in two
 * stages: the Bundle returned at once is checked by handleRequestErrors, and the later reply or
 * error arrives through IapCallback. Requests are sent on subscribe, so subscribing twice sends
 * twice.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.astats.util.Common;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.functions.Func1;

// Functional helpers for communicating with the Skplanet Dodo plugin
public class IabHelper {
	
	/**
	 * Shared parser for use in map(); it keeps no state.
	 */
	public static final Func1<IapResponse,JSONResponse> RESPONSE_PARSER = new ResponseParser();
	
	/**
	 * The plugin is created inside a Runnable handed to Common.runOnUIThread, so the value is
	 * emitted from there rather than on the subscribing thread.
	 */
	public static Observable<IapPlugin> getPlugin(final Context context, final String pluginMode) {
		return Observable.create(new OnSubscribe<IapPlugin>() {
			public void call(final Subscriber<? super IapPlugin> subscriber) {
				Common.runOnUIThread(new Runnable() {
					public void run() {
						IapPlugin plugin = IapPlugin.getPlugin(context, pluginMode);
						if (!subscriber.isUnsubscribed()) {
							subscriber.onNext(plugin);
							subscriber.onCompleted();
						}
					}
				});
			}
		});
	}
	
	/**
	 * The null checks run when this method is called, not on subscribe. The returned Bundle only
	 * tells whether the request was accepted; the reply itself reaches the subscriber through
	 * IapCallback.
	 */
	public static Observable<IapResponse> sendPaymentRequest(final IapPlugin plugin, final String request) {
		Common.require(plugin != null, "plugin == null");
		Common.require(request != null, "request == null");
		return Observable.create(new OnSubscribe<IapResponse>() {
			public void call(Subscriber<? super IapResponse> subscriber) {
				Bundle req = plugin.sendPaymentRequest(request, new IapCallback(subscriber));
				handleRequestErrors(req, subscriber);
			}
		});
	}
	
	public static Observable<IapResponse> sendCommandRequest(final IapPlugin plugin, final String request) {
		Common.require(plugin != null, "plugin == null");
		Common.require(request != null, "request == null");
		return Observable.create(new OnSubscribe<IapResponse>() {
			public void call(Subscriber<? super IapResponse> subscriber) {
				Bundle req = plugin.sendCommandRequest(request, new IapCallback(subscriber));
				handleRequestErrors(req, subscriber);
			}
		});
	}
	
	/**
	 * A JSON parse failure and a failed check both become IllegalArgumentException with the raw
	 * content added to the message. A non-numeric result code makes getIntCode throw
	 * NumberFormatException, which is itself an IllegalArgumentException, so it is re-wrapped the
	 * same way.
	 */
	public static JSONResponse parseResponse(IapResponse raw) {
		String content = raw.getContentToString();
		JSONResponse response;
		try {
			JSONObject json = new JSONObject(content);
			response = JSONResponse.responseFromJson(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Failed to parse response " + content, e);
		}
		try {
			JSONResponse.validate(response);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(e.getMessage() + " in " + content);
		}
		return response;
	}
	
	/**
	 * The message joins the result code and message with a comma, for example "1, failed" for code
	 * "1" and message "failed".
	 */
	public static RuntimeException exceptionWithErrorCode(JSONResponse response) {
		return new RuntimeException(response.result.code + ", " + response.result.message);
	}
	
	/**
	 * With okCodes {0}, a response with code "0" is passed through and one with "3" throws.
	 */
	public static JSONResponse failUnlessErrorCode(JSONResponse response, Collection<Integer> okCodes) {
		if (!okCodes.contains(response.result.getIntCode())) {
			throw exceptionWithErrorCode(response);
		} else {
			return response;
		}
	}
	
	/**
	 * Curried form of the check above, for use in map().
	 */
	public static Func1<JSONResponse,JSONResponse> failUnlessErrorCode(final Collection<Integer> okCodes) {
		return new Func1<JSONResponse,JSONResponse>() {
			public JSONResponse call(JSONResponse response) {
				return failUnlessErrorCode(response, okCodes);
			}
		};
	}
	
	public static String buildRequest(String appId, String method, List<String> productIds) {
		return buildRequest(appId, method, null, productIds);
	}
	
	/**
	 * Keys are written in method, param order; action and the product_id array appear only when
	 * non-null. For example appId "A", method "m", no action and products ["p"] give
	 * {"method":"m","param":{"appid":"A","product_id":["p"]}}, while an empty list gives an empty
	 * array.
	 */
	public static String buildRequest(String appId, String method, String action, List<String> productIds) {
		Common.require(method != null, "method == null");
		Common.require(appId != null, "appId == null");
		try {
			JSONStringer js = new JSONStringer()
				.object()
					.key("method").value(method)
					.key("param").object()
						.key("appid").value(appId);
					if (action != null)
						js.key("action").value(action);
					if (productIds != null) {
						js.key("product_id").array();
						for (String productId : productIds) js.value(productId);
						js.endArray();
					}
					// Closes param, then the outer object; the chain above leaves both open, so
					// this must come after the optional keys.
					js.endObject()
				.endObject();
			return js.toString();
		} catch (JSONException e) {
			throw Common.propagate(e);
		}
	}
	
	private static void handleRequestErrors(Bundle req, Subscriber<? super IapResponse> subscriber) {
		// A Bundle without "req.rescode" reads as -1 and counts as a failure; only 0 leaves the
		// request waiting for its callback.
		int code = req.getInt("req.rescode", -1);
		if (code != 0) {
			String msg = req.getString("req.resmsg");
			if (!subscriber.isUnsubscribed())
				subscriber.onError(new IllegalArgumentException("Request failed with (" + code + ", " + msg + ")"));
		}
	}
	
	private static class ResponseParser implements Func1<IapResponse,JSONResponse> {
		@Override
		public JSONResponse call(IapResponse response) {
			return parseResponse(response);
		}
	}
	
	/**
	 * Bridges the plugin's callback to one subscriber. A reply is emitted once and then completed,
	 * and an error code and message become a RuntimeException. Both are skipped once the
	 * subscriber is gone.
	 */
	private static class IapCallback implements IapPlugin.RequestCallback {
		
		private final Subscriber<? super IapResponse> mSubscriber;
		
		public IapCallback(Subscriber<? super IapResponse> subscriber) {
			mSubscriber = subscriber;
		}
		
		@Override
		public void onError(String requestId, String errCode, String errMsg) {
			if (!mSubscriber.isUnsubscribed()) mSubscriber.onError(new RuntimeException(errCode + ", " + errMsg));
		}
		
		@Override
		public void onResponse(IapResponse response) {
			if (!mSubscriber.isUnsubscribed()) {
				mSubscriber.onNext(response);
				mSubscriber.onCompleted();
			}
		}
		
	}
	
}
