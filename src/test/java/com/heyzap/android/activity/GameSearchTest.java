package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameSearchTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheResultsForATypedQuery() {
		// The menu's Search opens the screen bare; the search box then hands it the query.
		ActivityController<GameSearch> controller = Robolectric.buildActivity(GameSearch.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "space"));
		StandIn.await(() -> Screen.texts(controller.get()).contains("Space Racer"));

		assertTrue(Screen.texts(controller.get()).contains("Search Results for 'space'"));
		assertEquals("space", standIn.server.last("/game_search").params.get("term"));
	}
}
