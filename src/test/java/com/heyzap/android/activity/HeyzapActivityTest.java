/*
 * Checks options-menu behaviour on several screens. The forgotten-password dialog on the login
 * form posts the typed email to /forgot. Menu items on the hub's tabs and on the players screen
 * start their screens, and Refresh reloads the player list. The @Before step signs out for the
 * login form; the menu test signs in again itself. select() prepares a RoboMenu and matches
 * titles, so it reaches only items that the screen offers at that moment.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeyzapActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void loggedOut() throws Exception {
		SignedOut.start();
	}

	@Test
	public void forgottenPasswordSendsTheEmail() {
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		shadowOf(form).clickMenuItem(HeyzapActivity.MENU_FORGOTTEN_PASSWORD);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast is awaited before the recorded request is read.
		StandIn.await(() -> "Password reset link sent!".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("ann@example.com", standIn.server.last("/forgot").params.get("email"));
	}

	/** Picks the menu item with the title, as the screen offers it. */
	private static void select(HeyzapActivity screen, String title) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		// The first item whose title matches exactly is selected. If nothing matches, an
		// AssertionError names the screen, so a missing item fails clearly.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError(screen + " offers no " + title);
	}

	private static String started(Activity from) {
		// getNextStartedActivity takes the recorded intents in order, so each call sees the next
		// activity that was started.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuItemsOpenTheirScreensAndRefreshReloads() throws Exception {
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", "you_tab")).setup().get();
		// The profile tab is an activity held in the hub's LocalActivityManager, but the screen it
		// starts is read back from the hub.
		select((YouTab) hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB), "Preferences");
		assertEquals(UserPreferences.class.getName(), started(hub));
		// The games tab is made current before its activity is fetched from the manager.
		hub.getTabHost().setCurrentTabByTag(CheckinHub.GAMES_TAB);
		select((GameTab) hub.getLocalActivityManager().getActivity(CheckinHub.GAMES_TAB), "Add Friends");
		assertEquals(AddFriends.class.getName(), started(hub));

		Players players = Robolectric.buildActivity(Players.class,
				new Intent().putExtra("game", new Game("com.example.spaceracer"))).setup().get();
		select(players, "Search");
		assertEquals(GameSearch.class.getName(), started(players));
		StandIn.await(() -> standIn.server.last("/get_players") != null);
		// The first request is kept so that the wait below can tell a new /get_players request
		// apart by identity, since last() returns the newest one.
		ApiServer.Request firstLoad = standIn.server.last("/get_players");
		select(players, "Refresh");
		StandIn.await(() -> standIn.server.last("/get_players") != firstLoad);
	}
}
