package com.heyzap.android.activity;

import android.content.Context;

import com.heyzap.android.model.CurrentUser;

import org.json.heyzap.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The app as a signed-out user finds it after an earlier run. */
final class SignedOut {
	private SignedOut() {
	}

	static void start() throws Exception {
		// CurrentUser is static and outlives a test.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		// The once-per-install "first-activity-loaded" event reads the current screen's views on a
		// pool thread (Analytics.event -> updateAnalyticsStack); under Robolectric that races the
		// first screen's setContentView and leaves it with an empty content frame.
		RuntimeEnvironment.getApplication().getSharedPreferences("FirstRun", Context.MODE_PRIVATE).edit()
				.putBoolean("first-activity-loaded", false).commit();
	}
}
