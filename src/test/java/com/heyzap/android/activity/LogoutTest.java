/*
 * Checks that choosing Logout from the profile tab's options menu posts to /logout, shows a toast
 * and leaves CurrentUser unregistered.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MenuItem;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void logoutFromTheProfileTabSignsOut() throws Exception {
		standIn.signIn();
		// the hub's own get_initial_data may be answered after the logout: it carries no profile here
		standIn.answer("get_initial_data", "{\"status\": 200}");
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", "you_tab")).setup().get();
		// The profile tab is an activity held by the hub, and its menu is prepared on that tab
		// rather than on the hub.
		YouTab you = (YouTab) hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB);

		RoboMenu menu = new RoboMenu(you);
		you.onPrepareOptionsMenu(menu);
		MenuItem logout = null;
		// The whole prepared menu is scanned by title; if more than one item matches, the last one
		// is kept.
		for (int i = 0; i < menu.size(); i++) {
			if ("Logout".equals(menu.getItem(i).getTitle().toString())) {
				logout = menu.getItem(i);
			}
		}
		you.onOptionsItemSelected(logout);

		// The toast is awaited first, and only then are the request method and the signed-out
		// state checked.
		StandIn.await(() -> "Logged out!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("POST", standIn.server.last("/logout").method);
		assertFalse(CurrentUser.isRegistered());
	}
}
