/*
 * Puts the shared CurrentUser into an unregistered profile for tests that must begin signed out.
 * The class only holds this static helper and cannot be instantiated.
 */
package com.heyzap.android.activity;

import com.heyzap.android.model.CurrentUser;

import org.json.heyzap.JSONObject;

/** The app as a signed-out user finds it after an earlier run. */
final class SignedOut {
	private SignedOut() {
	}

	static void start() throws Exception {
		// CurrentUser is static and outlives a test.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
	}
}
