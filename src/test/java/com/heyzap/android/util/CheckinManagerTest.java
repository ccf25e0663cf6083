/*
 * Toggles auto check-in for games through one CheckinManager. It then checks that a fresh
 * CheckinManager, reading the same user preferences, sees only the game left switched on.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckinManagerTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void autoCheckinChoicesOfTheCheckinFormOutlastARestart() {
		standIn.signIn();
		// The list is kept per user, as JSON under auto-checkin-list-json, in a preferences file
		// named after the username.
		SharedPreferences prefs = PrefsUtils.getPrefs("user-prefs-" + CurrentUser.get().getUsername());
		CheckinManager manager = new CheckinManager();

		// the check-in form's toggle: on, off, and on for another game
		manager.addAutoCheckinPackage("com.example.spaceracer");
		// Each change is written off the test thread, so every step waits for the stored JSON
		// before the next toggle, which keeps the writes in order.
		StandIn.await(() -> prefs.getString("auto-checkin-list-json", "").contains("spaceracer"));
		manager.removeAutoCheckinPackage("com.example.spaceracer");
		StandIn.await(() -> !prefs.getString("auto-checkin-list-json", "").contains("spaceracer"));
		manager.addAutoCheckinPackage("com.example.puzzler");
		StandIn.await(() -> prefs.getString("auto-checkin-list-json", "").contains("puzzler"));

		CheckinManager restarted = new CheckinManager();
		assertTrue(restarted.shouldAutoCheckin("com.example.puzzler"));
		assertFalse(restarted.shouldAutoCheckin("com.example.spaceracer"));
	}
}
