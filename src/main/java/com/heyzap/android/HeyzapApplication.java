/*
 * Sets up process-wide state when the app starts. onCreate records the instance, wraps the package
 * manager, registers analytics, creates the shortcut and starts HeyzapService. Other classes then
 * reach these through static getters. A static initializer registers start-up work with
 * InitializationManager, which runs it later. postAsync gives background work one shared thread
 * pool.
 */
package com.heyzap.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Package;
import com.heyzap.android.provider.UserAutocompleteProvider;
import com.heyzap.android.util.AnalyticsLogger;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.ThreadSafePackageManager;
import com.heyzap.android.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the context and the shared helpers that the rest of the app reaches
 * statically, and does the app's start-up.
 */
public class HeyzapApplication extends Application {
	/**
	 * Passed to AnalyticsLogger.register on every start.
	 */
	private static final String ANALYTICS_KEY = "heyzap-android";

	/**
	 * Null until onCreate runs, so getContext returns null before then.
	 */
	private static HeyzapApplication instance;
	private static ThreadSafePackageManager safePackageManager;
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so postAsync never queues
	 * behind a fixed thread count.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Wrapped in synchronizedMap because it is written from several threads.
	 */
	private static final Map<String, String> airbrakeParams = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * When the activity stream of the friends tab was last loaded.
	 */
	public static Time friendsTabLastRefresh = new Time();

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that the calls below, and the service started last, can already use
		// getContext.
		instance = this;
		safePackageManager = new ThreadSafePackageManager(getPackageManager());
		AnalyticsLogger.register(this, ANALYTICS_KEY);
		Utils.createShortcut(this);
		startService(new Intent(this, HeyzapService.class));
	}

	/**
	 * Run by the hub's start (InitializationManager.load): the games among the installed packages and
	 * when they were last played, and the signed-in user's people for the search suggestions.
	 */
	static {
		// Registered when the class loads, but the work reads instance, so it depends on onCreate
		// having run before InitializationManager executes it.
		InitializationManager.register(new Runnable() {
			public void run() {
				Package.populateInstalledGameInfo();
				// Skipped for a signed-out user, who has no username to populate suggestions for.
				if (CurrentUser.isRegistered()) {
					UserAutocompleteProvider.populate(instance, CurrentUser.get().getUsername());
				}
			}
		});
	}

	public static Context getContext() {
		return instance;
	}

	public static ThreadSafePackageManager getSafePackageManager() {
		return safePackageManager;
	}

	/**
	 * Runs the work on the app's thread pool.
	 */
	public static void postAsync(Runnable runnable) {
		threadPool.execute(runnable);
	}

	/**
	 * What a crash report says about the app's state (current activity, activity stack).
	 */
	public static Map<String, String> getAirbrakeParams() {
		return airbrakeParams;
	}
}
