/*
 * Covers GameSearch's two entry paths. A bare launch followed by a search intent through newIntent
 * must query the server with the term and show the results. A search intent that carries a
 * suggestion's data URI must finish at once and forward to the screen that URI resolves to.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// newIntent delivers the search intent to the running activity instead of building a new
		// instance.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "space"));
		StandIn.await(() -> Screen.texts(controller.get()).contains("Space Racer"));

		assertTrue(Screen.texts(controller.get()).contains("Search Results for 'space'"));
		assertEquals("space", standIn.server.last("/game_search").params.get("term"));
	}

	@Test
	public void aPickedSuggestionOpensTheScreenOfItsUri() {
		// what the search box hands over when a suggestion carrying a data URI is picked
		Intent picked = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), GameSearch.class)
				.putExtra(SearchManager.QUERY, "spa").putExtra(SearchManager.EXTRA_DATA_KEY, "heyzap://game/com.example.spaceracer");
		GameSearch search = Robolectric.buildActivity(GameSearch.class, picked).setup().get();

		// When EXTRA_DATA_KEY is set, the screen finishes during setup instead of showing results.
		assertTrue(search.isFinishing());
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		ComponentName target = open.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		assertEquals(GameDetails.class.getName(), target.getClassName());
		GameDetails page = Robolectric.buildActivity(GameDetails.class, open.setComponent(target)).setup().get();
		Screen.await(page, "Space Racer");
	}
}
