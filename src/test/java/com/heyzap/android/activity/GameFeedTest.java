/*
 * Checks the Similar Games entry on GameDetails. The intent it starts must open GameFeed, which
 * lists a similar game from the stub server and is titled after the source game. The similar-games
 * request must name the source game by its package name.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameFeedTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void similarGamesListShowsItsRows() throws Exception {
		GameDetails details = Robolectric.buildActivity(GameDetails.class,
				new Intent().putExtra("game_package", "com.example.spaceracer")).setup().get();
		// The test waits for both the request and the name view, so the Similar Games entry exists
		// before it is clicked.
		StandIn.await(() -> standIn.server.last("/get_game_data") != null && details.findViewById(com.heyzap.android.R.id.name) != null);
		Screen.click(details, "Similar Games");
		Intent intent = org.robolectric.Shadows.shadowOf(details).getNextStartedActivity();

		GameFeed feed = Robolectric.buildActivity(GameFeed.class, intent).setup().get();
		// Star Miner is a row from the similar-games answer; waiting for it makes sure the list
		// has loaded before the title is checked.
		StandIn.await(() -> Screen.texts(feed).contains("Star Miner"));

		assertTrue(Screen.texts(feed).contains("Similar games to Space Racer"));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_similar_games").params.get("game_context_package"));
	}
}
