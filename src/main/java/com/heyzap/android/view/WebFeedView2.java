/*
 * A LinearLayout that hosts a web-based feed: a spinner, a WebView and a retry view, whose
 * visibility is switched by a JavascriptInterface bridge. load builds a page URL from a fixed
 * host, an optional extension and the SDK level, and loads it into the WebView until ready() sets
 * hasLoaded. Each load call then passes the relative feed URL and params to the bridge through
 * setFeed. WebView errors show the retry view and post a log_event carrying the bridge's recent
 * log. Both constructors need an Activity context, because init casts it.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CacheManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.JavascriptInterface;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class WebFeedView2 extends LinearLayout implements IHeyzapFeed {

	private ProgressBar loadingSpinner;
	private HeyzapWebView webView;
	private View noConnectionView;

	private String url;
	private HeyzapRequestParams params;
	/**
	 * Appended to the fixed host in getSourceUrl; the empty default leaves the bare host.
	 */
	private String sourceUrlExtension = "";


	/**
	 * Set by every load call and only read back through wasLoadCalled.
	 */
	private boolean loadCalled = false;

	/**
	 * While false, each load call reloads the page; only ready() or setHasLoaded change it.
	 */
	private boolean hasLoaded = false;
	/**
	 * An empty filter means unfiltered for isFiltered; the value is also sent with error reports.
	 */
	private String searchFilter = "";

	public WebFeedView2(Context context, AttributeSet attrs,
			boolean controlTopRightSpinner) {
		super(context, attrs);
		// The cast throws ClassCastException if the context is not an Activity.
		init((Activity) context, controlTopRightSpinner);
	}

	public WebFeedView2(Context context, boolean controlTopRightSpinner) {
		super(context);
		init((Activity) context, controlTopRightSpinner);
	}

	private JavascriptInterface jsInterface;

	/**
	 * Children are added in this order: spinner, WebView, retry view. The bridge receives the
	 * spinner and WebView before it is registered with the page.
	 */
	private void init(Activity context, boolean controlTopRightSpinner) {
		setGravity(Gravity.CENTER);
		loadingSpinner = new ProgressBar(context);
		loadingSpinner.setVisibility(View.VISIBLE);
		addView(loadingSpinner, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Built from the application context, not the Activity that owns this layout.
		webView = new HeyzapWebView(HeyzapApplication.getContext());
		webView.setVisibility(View.GONE);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants double the requested space; for example, a 1 MB request raises the quota
				// to 2 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}


			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Logger.log("JS Console", cm.message() + " \n From " + cm.sourceId() +":" + cm.lineNumber());
				// Returning true marks the console message as handled.
				return true;
			};
		});
		webView.setBackgroundColor(0xffe2ecff);
		webView.setWebViewClient(new WebFeedViewClient());
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// 1024 * 1024 * 4 = 4,194,304 bytes.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 4);
		webView.getSettings().setAppCachePath(
				"/data/data/com.heyzap.android/cache");
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// LOAD_NO_CACHE makes each page load go to the network rather than the HTTP cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


		jsInterface = new JavascriptInterface(context, this, controlTopRightSpinner);
		jsInterface.setLoadingStateViews(loadingSpinner, webView);
		// Page script reaches the bridge under the name "JavaInterface".
		webView.addJavascriptInterface(jsInterface, "JavaInterface");
		// Turn off the hidden legacy WebView cache, if the platform still has it
		try {
			// If the class or method is absent, or the call throws, the Throwable catch only logs
			// the failure and init continues.
			Method m = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
			m.setAccessible(true);
			m.invoke(null, true);
		} catch (Throwable t) {
			Logger.log("Reflection failed...");

		}

		noConnectionView = inflate(context, R.layout.failed_empty_state, null);
		noConnectionView.setVisibility(View.GONE);
		noConnectionView.findViewById(R.id.refresh_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Marks the feed as loading, then repeats load with the url and params
						// saved by the last load or setParams call.
						jsInterface.isLoading("true");
						load(url, params);
					}
				});

		addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		addView(noConnectionView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		this.jsInterface.setEmptyFailedView(noConnectionView);
		// The view starts in the loading state until the bridge reports otherwise.
		this.jsInterface.isLoading("true");
	}

	public void clearEmptyFailedView() {
		// Gives the bridge a new, detached blank View in place of the retry view.
		this.jsInterface.setEmptyFailedView(new View(this.getContext()));
	}

	@Override
	public void setEmptyLoadedResource(int res) {
		// Each call inflates and adds another hidden view, and the bridge keeps only the newest
		// one.
		View v = inflate(getContext(), res, null);
		this.jsInterface.setEmptyLoadedView(v);
		v.setVisibility(View.GONE);
		addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void setEmptyLoadedText(String text) {
		// Same pattern as setEmptyLoadedResource, using the search empty-state layout with the
		// given text.
		ViewGroup v = (ViewGroup) inflate(getContext(), R.layout.search_empty_state, null);
		((TextView)v.findViewById(R.id.empty_text)).setText(text);

		this.jsInterface.setEmptyLoadedView(v);
		v.setVisibility(View.GONE);
		addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	}

	public void load(String url) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		load(url, params);
	}


	public void load(String relativeUrl, HeyzapRequestParams heyzapRequestParams) {
		// Params are augmented in place before they are stored and passed to the bridge.
		HeyzapRestClient.augmentParams(heyzapRequestParams);
		String url = this.getSourceUrl() + "/android-" + Build.VERSION.SDK_INT;
		Logger.log("url", url);
		Logger.log("hasLoaded", hasLoaded);
		// Once ready() has run, later calls only hand the new feed to the bridge and do not reload
		// the page.
		if(!hasLoaded) {
			webView.loadUrl(Utils.augmentUrlString(url));
			Logger.log("loaded the stinking url.", url);
		}
		this.url = relativeUrl;
		this.params = heyzapRequestParams;

		loadCalled = true;

		Logger.log("load called", relativeUrl, heyzapRequestParams);
		jsInterface.setFeed(relativeUrl, heyzapRequestParams);
	}

	public void loadObject(String feedObject) {
		jsInterface.setObject(feedObject);
	}

	public void sendChatMessage(String msg) {
		jsInterface.sendChatMessage(msg);
	}

	private class WebFeedViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.log("JS Error", failingUrl, String
					.format("error:%d %s", errorCode, description));

			// The retry view is shown before the error is reported.
			jsInterface.showEmptyFailed();

			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("endpoint", failingUrl);
			params.put("searchFilter", searchFilter);
			params.put("error-url", failingUrl);
			params.put("error-code", errorCode+"");
			params.put("error-description", description);
			params.put("error-type", "onReceivedError");

			// Analytics receives a copy taken before the JS log is added, so the log is sent only
			// with the log_event post.
			Analytics.event("web-view-no-connection", new HashMap<String, String>(params.toMap()));
			params.put("most_recent_js_messages", getLog());

			HeyzapRestClient.post(getContext(), "log_event", params);
		}

		public void addMessageToConsole(String message, int lineNumber,
				String sourceID) {
			Logger.log("JS Console", sourceID + ": Line " + Integer.toString(lineNumber) + " : " + message);
		}

		public boolean onConsoleMessage(ConsoleMessage cm) {
			Logger.log("JS Console", cm.message() + " -- From line "
					+ cm.lineNumber() + " of "
					+ cm.sourceId() );

			return true;
		}
	}

	@Override
	public void setParams(HeyzapRequestParams params) {
		// Replaces the stored params without reloading; the retry button uses them on its next
		// load.
		this.params = params;
	}

	/**
	 * This interface method and the four below it have empty bodies in this web-backed feed.
	 */
	@Override
	public void addGameSearch() {

	}

	@Override
	public void reset() {

	}

	@Override
	public void setSelection(int position) {

	}

	@Override
	public void redrawFeedlettes() {

	}

	@Override
	public void load() {

	}

	public void onResume() {
		jsInterface.onResume();
	}

	@Override
	public void onDestroy() {
		// After destroy, the WebView and the bridge's page calls must not be used again.
		webView.destroy();
	}

	@Override
	public boolean isLoaded() {
		return this.jsInterface.isLoaded();
	}

	public String getLog() {
		return this.jsInterface.getLog();
	}

	public String getLog(int charLimit) {
		return this.jsInterface.getLog(charLimit);
	}

	public void clearAndReload() {
		// Clears the bridge's data and marks it loading before reload.
		this.jsInterface.clear();
		this.jsInterface.isLoading("true");
		reload();
	}

	public void reload() {
		// Does nothing until load has stored a url, so a reload before the first load is a no-op.
		if (this.url != null)
			this.jsInterface.reload();
	}

	public void changeSearchFilter(String filter) {
		this.searchFilter = filter;
		this.jsInterface.changeSearchFilter(filter);
	}

	public boolean isFiltered() {
		// Any non-empty filter counts as filtered.
		return !searchFilter.equals("");
	}

	public void clearSearchFilter() {
		this.changeSearchFilter("");
	}

	public boolean wasLoadCalled() {
		return loadCalled;
	}


	public HeyzapWebView getWebView() {
		return webView;
	}

	public void setWebView(HeyzapWebView webView) {
		// Only replaces the field; the new WebView is not added to the layout, configured or given
		// to the bridge.
		this.webView = webView;
	}

	public void ready() {
		// Stops later load calls from reloading the page URL.
		this.setHasLoaded(true);
	}

	public void setHasLoaded(boolean val) {
		this.hasLoaded = val;

	}

	public String getSourceUrlExtension() {
		return sourceUrlExtension;
	}

	public void setSourceUrlExtension(String sourceUrlExtension) {
		this.sourceUrlExtension = sourceUrlExtension;
	}

	public String getSourceUrl() {
		return "https://android.feedhost.example" + getSourceUrlExtension();
	}

	public JavascriptInterface getJSInterface() {
		return jsInterface;
	}
}
