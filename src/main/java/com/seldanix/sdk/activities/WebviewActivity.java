package com.seldanix.sdk.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.R;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.StringUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a webview; it only loads when started with action
 * "com.seldanix.sdk.SHOW_WEBVIEW"
 * 
 * 
 */
public class WebviewActivity extends Activity {
	private WebView webView;
	private String url;
	private String tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra(Constants.decode(""));
		tag = getIntent().getStringExtra(Constants.decode(""));
		setContentView(R.layout.seldanix_webview_layout);
		webView = (WebView) findViewById(R.id.seldanix_webview);

		// With any other action the webview is never configured or loaded. The extras are read
		// either way.
		if ("com.seldanix.sdk.SHOW_WEBVIEW".equals(getIntent().getAction())) {

			if (!StringUtil.isValidUrl(url))
				url = "abcd";

			try {

				// configure webview
				webView.getSettings().setLoadsImagesAutomatically(true);
				// JavaScript must be on for the page to call the bridge registered below as "app".
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				// Link taps follow UrlOverrideClient: same host stays here, others leave the app.
				webView.setWebViewClient(new UrlOverrideClient());
				webView.addJavascriptInterface(new JsBridge(
						WebviewActivity.this), "app");
				webView.loadUrl(url);

			} catch (Exception e) {
				SeldaNixLogger
						.warn("Show Webview has error",
								new LogExtras("error", e.getMessage()));
			}
			return;
		}

	}

	/**
	 * interface called from javascript as app.sendResult("{"k":"v"}");
	 * only the first key/value pair is read
	 * 
	 * 
	 */
	final class JsBridge {
		private Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		/**
		 * WebView calls this from JavaScript on a background thread, not the UI thread. Invalid
		 * JSON or an empty object still queues a pack holding just the tag and time.
		 */
		@JavascriptInterface
		public void sendResult(String s) {
			// get result from WebView
			SeldaNixLogger.debug("Data from javascript is : " + s);
			Pack json = new Pack();
			try {
				JSONObject result = new JSONObject(s);
				Iterator<String> keys = result.keys();
				// Only the first key the iterator yields is kept; any others are dropped.
				if (keys.hasNext()) {
					String k = keys.next();
					json.put(k, result.optString(k));
				}
			} catch (JSONException e) {
			}
			// add tag and date
			json.put(Constants.decode(""), tag);
			json.put(Constants.decode(""),
					String.valueOf(System.currentTimeMillis()));

			// Queuing a result also finishes the activity, so one opening reports at most one
			// result.
			SendQueue.getInstance(context).saveString(Constants.decode(""),
					json.toJson().toString());

			// close the activity
			WebviewActivity.this.finish();

		}
	}

	/**
	 * keeps the page's own site in the webview, with the app bridge; links
	 * to other sites open in the browser
	 */
	final class UrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri link = Uri.parse(url);
			// Only an exact host match stays in the webview, so a subdomain counts as another
			// site. Links without a host, such as mailto:, are handed to other apps.
			if (link.getHost() != null && link.getHost().equals(Uri.parse(WebviewActivity.this.url).getHost())) {
				view.loadUrl(url);
			} else {
				try {
					// With no app to handle the link, the tap does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, link));
				} catch (ActivityNotFoundException e) {
				}
			}
			// Returning true stops the WebView loading the URL itself; both branches have already
			// dealt with it.
			return true;
		}

	}

}
