/*
 * Shows the URL it is started with in a full-screen WebView with JavaScript on. When the activity
 * finishes or is destroyed, it hands the callback registered under its "id" extra the URL
 * currently shown, falling back to the starting URL. The callback is removed from the map as it is
 * called, so it runs at most once.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenbevio.nativebridge.StringCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the URL it is started with; when it finishes, the callback registered under its "id" extra
 * gets the last URL it showed, once.
 */
public class WebActivity extends Activity {

	/**
	 * A caller puts its callback here under an id before starting the activity with that id as the
	 * "id" extra.
	 */
	public static final Map<String, StringCallback> callbacks = new ConcurrentHashMap<String, StringCallback>();

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, the WebView loads links itself instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// The URL is the intent's data string.
		webView.loadUrl(getIntent().getDataString());
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the WebView's history and finishes the activity only when there
		// is none left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		// Reporting happens here and in onDestroy, so the result is sent even when the activity is
		// destroyed without finish being called; the second call finds nothing to report.
		report();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		report();
		super.onDestroy();
	}

	private void report() {
		String id = getIntent().getStringExtra("id");
		StringCallback callback = id != null ? callbacks.remove(id) : null;
		if (callback != null) {
			// When the WebView has no URL yet, the starting URL is reported instead.
			String url = webView != null ? webView.getUrl() : null;
			callback.onResult(url != null ? url : getIntent().getDataString());
		}
	}
}
