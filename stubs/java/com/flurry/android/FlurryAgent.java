package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (a hosted analytics service that is not rebuilt here):
 * the members the app calls, doing nothing.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
