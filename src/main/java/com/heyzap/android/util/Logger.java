/*
 * Varargs logging helpers that build one line and write it at debug level under a single tag.
 */
package com.heyzap.android.util;

import android.util.Log;

/**
 * Debug logging: joins any number of values with spaces and writes them to the Android log.
 */
public final class Logger {
	private static final String TAG = "Heyzap";

	private Logger() {
	}

	public static void log(Object... args) {
		StringBuilder line = new StringBuilder();
		for (Object arg : args) {
			if (line.length() > 0) {
				line.append(' ');
			}
			// A Throwable is written as its full stack trace and null as the word null, so no
			// argument can make the join throw.
			line.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
		}
		Log.d(TAG, line.toString());
	}

	public static void debug(Object... args) {
		log(args);
	}

	/**
	 * Logs the message with the stack that led to it.
	 */
	public static void trace(String message) {
		// The new Throwable is never thrown; it only carries the current stack for Log to print.
		Log.d(TAG, message, new Throwable(message));
	}
}
