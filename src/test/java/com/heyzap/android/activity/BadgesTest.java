/*
 * Tests the badge grid and badge-details screens for a user created from JSON before each test.
 * The grid asks the server for that username's badges and lays them out in table rows. Tapping a
 * cell starts the details screen, which the test builds from the grid's next started intent. The
 * details screen can also be opened with a badge_type extra, and then fetches that one badge by
 * type.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.User;

import java.util.Arrays;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Created anew by setUp for each test and passed to both screens as the "user" extra.
	 */
	private User bob;

	@Before
	public void setUp() throws Exception {
		bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
	}

	@Test
	public void gridShowsTheBadgesAndACellOpensItsDetails() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Badges.class).putExtra("user", bob);
		Badges badges = Robolectric.buildActivity(Badges.class, intent).setup().get();
		TableLayout grid = (TableLayout) badges.findViewById(R.id.badges);
		// The grid fills after the server answers, so the test waits for its first row.
		StandIn.await(() -> grid.getChildCount() > 0);
		assertEquals("bob", standIn.server.last("/get_badges").params.get("for_username"));
		ViewGroup row = (ViewGroup) grid.getChildAt(0);
		// The row has four cells while Screen.texts finds only two names, so two of the cells
		// contribute no text.
		assertEquals(4, row.getChildCount());
		assertEquals(Arrays.asList("First Play", "Night Owl"), Screen.texts(row));

		// Cell index 1 holds the second badge, so the details screen it leads to shows that
		// badge's name and description.
		row.getChildAt(1).performClick();
		BadgeDetails details = Robolectric.buildActivity(BadgeDetails.class, shadowOf(badges).getNextStartedActivity()).setup().get();
		assertEquals("Night Owl", Screen.text(details, R.id.badge_name));
		assertEquals("Play late at night.", Screen.text(details, R.id.badge_details));
	}

	@Test
	public void profileBadgeFetchesItsDetailsByType() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BadgeDetails.class)
				.putExtra("badge_type", "first_play").putExtra("user", bob);
		BadgeDetails details = Robolectric.buildActivity(BadgeDetails.class, intent).setup().get();
		// With only a type in its intent the screen has no name to show until /get_badge answers,
		// hence the wait for a non-empty name.
		StandIn.await(() -> Screen.text(details, R.id.badge_name).length() > 0);
		// The type travels as for_badge, and the server's answer supplies the display name First
		// Play.
		assertEquals("first_play", standIn.server.last("/get_badge").params.get("for_badge"));
		assertEquals("First Play", Screen.text(details, R.id.badge_name));
	}
}
