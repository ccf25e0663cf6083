/*
 * Checks which calls to CurrentUser.setFromJson notify registered UserChangedListeners. The
 * listener records, in order, each notified username, or null for a sign-out. It is unregistered
 * after each test so that it does not stay registered for later tests.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentUserTest {
	private final List<String> changes = new ArrayList<String>();
	private final CurrentUser.UserChangedListener listener = new CurrentUser.UserChangedListener() {
		@Override
		public void onUserChanged(User user) {
			// A null entry records a sign-out, so the list shows both user switches and sign-outs.
			changes.add(user == null ? null : user.getUsername());
		}
	};

	@After
	public void unregister() {
		CurrentUser.unregisterUserChangedListener(listener);
	}

	private static JSONObject profile(String username, String picture, boolean registered) throws Exception {
		// The JSON uses unquoted keys and single-quoted strings, which this parser accepts.
		return new JSONObject("{profile: {username: '" + username + "', display_name: 'X', picture: '" + picture + "',"
				+ " registered: " + registered + ", facebook_connected: false, twitter_connected: false, new_notifications: 3}}");
	}

	@Test
	public void listenersHearOfAnotherUserOrPictureButNotOfARefreshOrTheCache() throws Exception {
		CurrentUser.registerUserChangedListener(listener);

		// This call, with the extra true argument, and the identical refresh after it both leave
		// changes empty.
		CurrentUser.setFromJson(profile("ann", "a.png", true), true);
		assertTrue(CurrentUser.isRegistered());
		assertEquals(3, CurrentUser.get().getUnreadNotificationCount());
		CurrentUser.setFromJson(profile("ann", "a.png", true));
		assertEquals(List.of(), changes);

		// A new picture for the same user notifies with ann; a new username then notifies with
		// bob.
		CurrentUser.setFromJson(profile("ann", "b.png", true));
		CurrentUser.setFromJson(profile("bob", "b.png", true));
		assertEquals(List.of("ann", "bob"), changes);

		// an unregistered profile or an answer without one signs the app out
		CurrentUser.setFromJson(profile("guest1", "", false));
		assertFalse(CurrentUser.isRegistered());
		CurrentUser.setFromJson(profile("bob", "b.png", true));
		CurrentUser.setFromJson(new JSONObject("{status: 200}"));
		assertFalse(CurrentUser.isRegistered());
		// Each sign-out adds null, and signing bob back in after the guest adds bob again.
		assertEquals(java.util.Arrays.asList("ann", "bob", null, "bob", null), changes);
	}
}
