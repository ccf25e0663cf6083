/*
 * Checks the two ways signing in reconciles preferences with the server. When the server's
 * preferences are marked synced, its on/off values replace the local ones. When they are not, the
 * device's notify_ and share_ preferences are sent to /set_user_preferences with a pref_ prefix,
 * and synced_with_client goes up as true.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.heyzap.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** Signs in with the stand-in's own answer plus these preferences. */
	private void signInWith(String preferences) throws Exception {
		// The answer file is read from the directory named by the stub.api.dir system property, or
		// ../stubs/api by default, and only its preferences object is replaced.
		JSONObject data = new JSONObject(Files.readString(Path.of(System.getProperty("stub.api.dir", "../stubs/api"), "get_initial_data.json")));
		data.put("preferences", new JSONObject(preferences));
		standIn.answer("get_initial_data", data.toString());
		standIn.signIn();
	}

	@Test
	public void signingInTakesTheServersPreferencesOrSendsTheLocalOnes() throws Exception {
		// PrefsUtils keeps the first default prefs it sees; in one JVM that is an earlier test's.
		Field cached = PrefsUtils.class.getDeclaredField("defaultSharedPreferences");
		cached.setAccessible(true);
		// Nulling the cached preferences makes getPrefs return this test's file, which the awaits
		// below read.
		cached.set(null, null);
		SharedPreferences prefs = PrefsUtils.getPrefs();

		// synced: the server's on/off values are taken, others left out
		signInWith("{\"synced_with_client\": true, \"notify_new_follower\": false, \"share_location\": \"nearby\"}");
		// Synced values are applied off the test thread, so the test waits until the server's
		// false replaces the true default.
		StandIn.await(() -> !prefs.getBoolean("notify_new_follower", true));
		assertFalse(prefs.contains("share_location"));

		// not synced: the notify_ and share_ prefs of the device are sent up
		prefs.edit().putBoolean("share_location", true).putString("friend_sort", "popular").commit();
		signInWith("{\"synced_with_client\": false}");
		StandIn.await(() -> standIn.server.last("/set_user_preferences") != null);
		ApiServer.Request sent = standIn.server.last("/set_user_preferences");
		// notify_new_follower still holds false from the first sign-in and share_location holds
		// true from the local edit. friend_sort is neither notify_ nor share_, so it stays out.
		assertEquals("false", sent.params.get("pref_notify_new_follower"));
		assertEquals("true", sent.params.get("pref_share_location"));
		assertEquals("true", sent.params.get("pref_synced_with_client"));
		assertNull(sent.params.get("pref_friend_sort"));
	}
}
