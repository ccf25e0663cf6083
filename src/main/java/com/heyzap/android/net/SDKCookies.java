/*
 * Reads and deletes the SDK cookie string, stored under one key of a private preferences file.
 */
package com.heyzap.android.net;

import android.content.Context;

/**
 * The session cookie that the in-game SDK hands to the app, kept as one "name=value; name2=value2"
 * string, which HeyzapPersistentCookieStore imports.
 */
public final class SDKCookies {
	private static final String PREFS = "sdk_cookies";
	private static final String KEY = "cookie";

	private SDKCookies() {
	}

	public static String getCookie(Context context) {
		// An empty string, not null, comes back when nothing is stored.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}

	public static void clearCookies(Context context) {
		// commit writes the removal before returning.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
	}
}
