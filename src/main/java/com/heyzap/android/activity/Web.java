/*
 * Hosts a full-screen WebFeedView2 below the header bar and loads it from the intent extras. The
 * view is given the data object, the source path and the parsed parameters, in that order, before
 * it loads. onResume and onDestroy are forwarded to the view.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView2;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * An in-app web page opened from a page's script: the "url" extra is the page's path on the page
 * host, handed to the page as its feed endpoint with "params", its parameters as a JSON string,
 * and "data", an object handed to the page.
 */
public class Web extends HeyzapActivity {

	private WebFeedView2 webFeedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);
		showHeaderBar();

		webFeedView = new WebFeedView2(this, true);
		root.addView(webFeedView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		Bundle extras = getIntent().getExtras();
		// These empty params are kept when the "params" string fails to parse as JSON, so the page
		// still loads, only without parameters.
		HeyzapRequestParams params = new HeyzapRequestParams();
		try {
			params = new HeyzapRequestParams(new JSONObject(extras.getString("params")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The data object and the source path are set before load, so they are in place when the
		// page starts.
		webFeedView.loadObject(extras.getString("data"));
		webFeedView.setSourceUrlExtension(extras.getString("url"));
		webFeedView.load(extras.getString("url"), params);
	}

	@Override
	public void onResume() {
		super.onResume();
		webFeedView.onResume();
	}

	@Override
	public void onDestroy() {
		// The view is torn down before the activity's own teardown.
		webFeedView.onDestroy();
		super.onDestroy();
	}
}
