/*
 * Singleton that decides what to show when a game starts and keeps the current user's list of
 * packages set for automatic checkin. That list is stored as a JSON array in a preferences file
 * per username, mirrored in a set for lookups, and reloaded whenever the current user changes.
 * gameStarted relies on two pieces of state. One is the last game seen and its time, since a
 * session ends after one minute or on a change of package. The other is the pending launch
 * recorded by launchingGame, whose toast replaces the overlay if that package starts within 30
 * seconds.
 */
package com.heyzap.android.util;

import android.content.SharedPreferences;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.PlaySharedOverlay;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.view.ClickableToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;

public class CheckinManager {
	/**
	 * Hidden at the start of every gameStarted call, so at most one tracked toast stays visible.
	 */
	public static ClickableToast lastKnownToast = null;
		
	private Set<String> autoCheckinPackages;
	private static CheckinManager instance;

	
	public static class RecentLaunch {
		public long launchedAt;
		public String packageName;
		public ClickableToast dialog;
		public boolean ignoreTimeout;
		
		public HashMap<String, String> requestParams;
		public HashMap<String, String> analyticsParams;
		
		/**
		 * Milliseconds. A launch at time t matches the same package up to t + 29999.
		 */
		public long validFor = 30 * 1000;
		
		public boolean isValid(String otherPackageName) {
			return packageName.equals(otherPackageName) &&
					System.currentTimeMillis() < launchedAt + validFor;
		}
	}
	
	public static RecentLaunch latestLaunch;
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static CheckinManager instance(){
		if(instance == null){
			instance = new CheckinManager();
		}
		return instance;
	}
	
	private SharedPreferences prefs;
	private JSONArray jsonAutoCheckinPackages;

	/**
	 * Loads the current user's preferences right away, then reloads them through postAsync, off
	 * the notifying thread, on each user change.
	 */
	public CheckinManager() {
		autoCheckinPackages = new HashSet<String>();
		loadUserPrefs(CurrentUser.get());
		CurrentUser.registerUserChangedListener(new CurrentUser.UserChangedListener() {
			@Override
			public void onUserChanged(final User user) {				
				HeyzapApplication.postAsync(new Runnable() {
					@Override
					public void run() {
						loadUserPrefs(user);
					}
				});
			}
		});
	}
	
	/**
	 * A null user drops prefs and the JSON array, and add and remove check that array before they
	 * write.
	 */
	public synchronized void loadUserPrefs(User user) {
		if (user == null) {
			prefs = null;
			jsonAutoCheckinPackages = null;
			return;
		}
		
		// Each username gets its own preferences file, so users' lists stay separate.
		prefs = PrefsUtils.getPrefs(String.format("user-prefs-%s", user.getUsername()));
		// Cleared before parsing so a previous user's packages don't carry over. The "[]" default
		// gives a new user an empty list.
		autoCheckinPackages.clear();
		try {
			jsonAutoCheckinPackages = new JSONArray(prefs.getString("auto-checkin-list-json", "[]"));
			for (int i = 0; i < jsonAutoCheckinPackages.length(); i++)
				autoCheckinPackages.add(jsonAutoCheckinPackages.getString(i));
		} catch (JSONException e) {
			// invalid json? whatever.
			e.printStackTrace();
		}
	}
	
	public void addAutoCheckinPackage(String pn) {
		// Set.add returns false for a duplicate, so each package enters the JSON array once. The
		// write is committed asynchronously.
		if (autoCheckinPackages.add(pn)) if (jsonAutoCheckinPackages != null) {
			jsonAutoCheckinPackages.put(pn);
			PrefsUtils.asyncCommit(prefs.edit().putString("auto-checkin-list-json", jsonAutoCheckinPackages.toString()));
		}
	}
	
	/**
	 * Builds new Package objects from the set on each call, in HashSet iteration order.
	 */
	public List<com.heyzap.android.model.Package> getAutoCheckinPackages() {
		List<com.heyzap.android.model.Package> mapped = new ArrayList<com.heyzap.android.model.Package>();
		for (String pn : autoCheckinPackages) {
			mapped.add(new com.heyzap.android.model.Package(pn));
		}
		return mapped;
	}
	
	public void removeAutoCheckinPackage(String pn) {
		if (autoCheckinPackages.contains(pn)) if (jsonAutoCheckinPackages != null) {
			autoCheckinPackages.remove(pn);
			// Persists the remaining set as a freshly built JSON array, which later adds extend.
			jsonAutoCheckinPackages = new JSONArray(autoCheckinPackages);
			PrefsUtils.asyncCommit(prefs.edit().putString("auto-checkin-list-json", jsonAutoCheckinPackages.toString()));
		}
	}
	
	public boolean shouldAutoCheckin(String pn) {
		return autoCheckinPackages.contains(pn);
	}
	
	private String lastGamePackage = null;
	private long lastGameTime = 0L;
	
	private final static long SESSION_TIMEOUT = 1000*60;  // 1 minute
	
	/**
	 * One-shot value: it is set before a launch from Heyzap and cleared by the next gameStarted
	 * for a named game.
	 */
	private static String skipPackageWhenFromHeyzap = null;
	public static void skipPackageWhenFromHeyzap(String packageName) {
		skipPackageWhenFromHeyzap = packageName;
	}
	
	// check if it's a new session and show a launch dialog or the play overlay
	public void gameStarted(Game game, boolean fromHeyzap) {
		
		if (lastKnownToast != null) {
			lastKnownToast.hide();  // take no chances that we have duplicate dialogs
		}
		
		// Games without a name are ignored entirely, session tracking included.
		if (game.getName() != null) {
			
			// Computed before recordGameActive below updates the last-game state.
			boolean isNewSession = isNewSession(game.getPackageName());
			
			// A valid pending launch takes priority over the overlay. If its inner test fails,
			// nothing is shown and the launch stays stored until it expires.
			if (latestLaunch != null && latestLaunch.isValid(game.getPackageName())) {
				// Parsed as dialog != null && (isNewSession || ignoreTimeout).
				if (latestLaunch.dialog != null && (isNewSession || latestLaunch.ignoreTimeout)) {
					latestLaunch.dialog.show();  // we launched the game ourselves recently
					lastKnownToast = latestLaunch.dialog;
					latestLaunch = null;
				}
			} else if (isNewSession) {
				
				// if we're starting from heyzap, but don't show the bar if we meant to avoid it.
				// otherwise, the user just opened the game, so feel free to pester them.
				if (!game.getPackageName().equals(skipPackageWhenFromHeyzap) || !fromHeyzap) {
					new PlaySharedOverlay(HeyzapApplication.getContext(), game, false).show(8000);
				}
			}
			
			skipPackageWhenFromHeyzap = null;  // no matter what we did, reset this package

			// Every named start refreshes the session clock, so repeated starts less than a minute
			// apart keep one session going.
			recordGameActive(game.getPackageName());
		}
	}
	
	public void recordGameActive(String packageName) {
		lastGamePackage = packageName;
		lastGameTime = System.currentTimeMillis();
	}
	
	/**
	 * Example: with game A recorded at t=0, A at t=59999 is the same session, A at t=60000 is new,
	 * any other package is new, and null is always new.
	 */
	public boolean isNewSession(String packageName) {
		// TODO Could check that it's also in foreground (not multitasking)		
		
		return packageName == null ||
				!packageName.equals(lastGamePackage) ||
				lastGameTime + SESSION_TIMEOUT <= System.currentTimeMillis();
				
	}

	/**
	 * Overwrites any earlier pending launch, so only the latest one is kept.
	 */
	public static void launchingGame(String packageName, ClickableToast dialog, boolean ignoreTimeout) {
		RecentLaunch launch = new RecentLaunch();
		launch.packageName = packageName;
		launch.launchedAt = System.currentTimeMillis();
		launch.dialog = dialog;
		launch.ignoreTimeout = ignoreTimeout;
		latestLaunch = launch;
	}
}
