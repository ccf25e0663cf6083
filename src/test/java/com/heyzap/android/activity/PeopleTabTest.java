/*
 * Opens the check-in hub on its People tab and covers two paths. A user who follows nobody lands
 * on the Add Friends feed and sees the contacts dialog once, even after a pause and resume. The
 * Play Friends toggle swaps the list for friends grouped by game. Each test signs in itself, and
 * the After hook signs out once each test ends.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.FacebookContactsDialog;
import com.heyzap.android.model.CurrentUser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** CurrentUser is static and outlives a test: the next test's app starts signed out, as a new one. */
	@After
	public void signOut() throws Exception {
		SignedOut.start();
	}

	@Test
	public void aUserFollowingNobodyStartsOnAddFriendsAndIsAskedForFacebookOnce() throws Exception {
		String initial = new String(Files.readAllBytes(Paths.get("../stubs/api/get_initial_data.json")));
		// The stub's initial data is edited so that following is zero; the literal replace needs
		// the stub text, spacing included, to match exactly.
		standIn.answer("get_initial_data", initial.replace("\"following\": 1", "\"following\": 0"));
		standIn.signIn();

		ActivityController<CheckinHub> hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PEOPLE_TAB)).setup();

		assertTrue(ShadowDialog.getLatestDialog() instanceof FacebookContactsDialog);
		assertEquals("Add Friends", ((PeopleTab) hub.get().getLocalActivityManager().getActivity(CheckinHub.PEOPLE_TAB)).feedToggle.currentFeedTitle);
		Screen.click(ShadowDialog.getLatestDialog(), "Cancel");
		// Waits for the facebookFriendScan preference check to pass after Cancel, before the
		// activity is cycled.
		StandIn.await(() -> CurrentUser.isDefault("facebookFriendScan", false));

		hub.pause().resume();
		// Still only one dialog has been shown in total, so the resume did not show it again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void playFriendsToggleListsFriendsByGame() {
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PEOPLE_TAB)).setup().get();
		Screen.await(hub, "Accept");

		Screen.await(hub, "Play Friends").performClick();

		Screen.await(hub, "Space Racer");
		Screen.await(hub, "Bob Gamer");
		assertNotNull(standIn.server.last("/in_game_api/pwf/friend_players"));
		// The Accept button from the first list is gone, so the toggle replaced the list rather
		// than adding to it.
		assertNull(Screen.find(hub, "Accept"));
	}
}
