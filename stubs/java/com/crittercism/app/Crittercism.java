package com.crittercism.app;

/**
 * Stand-in for the Crittercism crash-report SDK (a hosted service that is not rebuilt here): the
 * member the app calls, doing nothing.
 */
public final class Crittercism {
	private Crittercism() {
	}

	public static void setUsername(String username) {
	}
}
