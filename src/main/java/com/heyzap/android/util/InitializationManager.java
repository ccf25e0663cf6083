/*
 * Keeps a list of registered runnables and runs them all in one background post when load is
 * called. A timestamp check lets at most one batch be queued per 60 seconds, so calls within that
 * window do nothing.
 */
package com.heyzap.android.util;

import com.heyzap.android.HeyzapApplication;

import java.util.ArrayList;
import java.util.List;

public class InitializationManager {
	private static Long lastAttempt = 0L;
	private static List<Runnable> initializers = new ArrayList<Runnable>();
	
	public static void register(Runnable r) {
		initializers.add(r);
	}
	
	public static void load() {
		boolean doRun = false;
		synchronized (lastAttempt) {
			long ms = System.currentTimeMillis();
			if (ms - lastAttempt > 60000) {
				lastAttempt = ms;
				doRun = true;
			}
		}
		
		if (doRun) {
			HeyzapApplication.postAsync(new Runnable() {
				public void run() {
					for (Runnable r : initializers) {
						r.run();
					}
				}
			});
		}
	}
}
