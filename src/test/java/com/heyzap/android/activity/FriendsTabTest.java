/*
 * Checks the Friends tab's Sort menu: choosing Most Popular must request the grouped friends
 * stream again sorted by popularity, and must store that choice in the preferences. The @After
 * hook undoes the static state this test leaves behind, so later tests in the same JVM start
 * signed out and with fresh default preferences.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.util.PrefsUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * The next test's app starts anew: signed out (CurrentUser is static), and without the sort
	 * chosen here (PrefsUtils keeps the first default prefs it sees).
	 */
	@After
	public void startAnew() throws Exception {
		SignedOut.start();
		Field cached = PrefsUtils.class.getDeclaredField("defaultSharedPreferences");
		cached.setAccessible(true);
		// Setting the cached field to null makes the next getPrefs call load the preferences again
		// instead of reusing this test's instance.
		cached.set(null, null);
	}

	@Test
	public void sortMenuReloadsTheFriendsStreamByPopularity() {
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.ACTIVITY_TAB)).setup().get();
		// The tab's activity is reached through the hub's LocalActivityManager, under the same tag
		// the intent used to select the tab.
		FriendsTab friends = (FriendsTab) hub.getLocalActivityManager().getActivity(CheckinHub.ACTIVITY_TAB);
		Screen.await(hub, "Bob Gamer is playing Space Racer");

		RoboMenu menu = new RoboMenu(friends);
		friends.onPrepareOptionsMenu(menu);
		MenuItem sort = null;
		// Finds the Sort item by its title. If no item matches, sort stays null and
		// onOptionsItemSelected receives null.
		for (int i = 0; i < menu.size(); i++) {
			if ("Sort".equals(menu.getItem(i).getTitle().toString())) {
				sort = menu.getItem(i);
			}
		}
		friends.onOptionsItemSelected(sort);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The click on index 1 depends on Most Popular being the second item, which this assertion
		// pins.
		assertEquals("Most Popular", shadowOf(dialog).getItems()[1].toString());
		shadowOf(dialog).clickOnItem(1);

		// The reload and the saved preference both happen asynchronously after the click, so each
		// is polled rather than asserted at once.
		StandIn.await(() -> "popular".equals(standIn.server.last("/in_game_api/grouped_stream/grouped_friends_v2").params.get("sort")));
		StandIn.await(() -> "popular".equals(PrefsUtils.getPrefs().getString("friend_sort", null)));
	}
}
