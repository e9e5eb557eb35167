/*
 * Reports connectivity status to the host and opens URLs in WebActivity. The callback reaches that
 * activity through the shared static WebActivity.callbacks map, keyed by a per-call id that the
 * intent carries in its "id" extra.
 */
package com.zenbevio.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.nordanix.plugins.ajavatools.WebActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkHelper {

	private final Context context;
	private final ActivityHost activityHost;
	private final Logger logger = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTInternet");

	public NetworkHelper(ActivityHost activityHost) {
		this.activityHost = activityHost;
		this.context = this.activityHost.getActivity().getApplicationContext();
	}

	/**
	 * Maps the active network to 0 for none or disconnected, 1 for mobile, 2 for Wi-Fi (the
	 * platform type constant plus one) and 3 for any other type. Any exception, such as a missing
	 * network-state permission, also returns 0.
	 */
	public int getConnectionType() {
		int category = 0;
		try {
			ConnectivityManager ccm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = ccm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				category = 0;
			} else {
				switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						category = info.getType() + 1;
						break;
					case ConnectivityManager.TYPE_WIFI:
						category = info.getType() + 1;
						break;
					default:
						category = 3;
						break;
				}
			}
		} catch (Exception e) {
			logger.warn("android.permission.ACCESS_NETWORK_STATE not available?", e);
		}
		return category;
	}

	public void loadWebView(String url, StringCallback callback) {
		logger.trace("loadWebView({}, {})", url, callback);
		String id = new Object().toString();
		Intent intent = new Intent(context, WebActivity.class)
			.setAction("android.intent.action.VIEW").setData(Uri.parse(url))
			.putExtra("id", id);
		// The callback is registered before the activity starts, so it is in the map when
		// WebActivity looks it up. If startActivity throws, the entry is removed again before the
		// exception is rethrown.
		WebActivity.callbacks.put(id, callback);
		try {
			activityHost.getActivity().startActivity(intent);
		}
		catch (RuntimeException e) {
			WebActivity.callbacks.remove(id);
			throw e;
		}
	}

}
