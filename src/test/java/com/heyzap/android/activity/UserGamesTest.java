/*
 * Opens UserGames for bob, whose JSON gives 2 games playing, and waits for one game title to show.
 * It then checks the other title, the All (2) label and the get_games parameters.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.User;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserGamesTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheGamesTheStandInAnsweredForTheUser() throws Exception {
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\",\"games_playing\":2}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGames.class).putExtra("user", bob);
		UserGames games = Robolectric.buildActivity(UserGames.class, intent).setup().get();
		StandIn.await(() -> Screen.texts(games).contains("Block Drop"));

		assertTrue(Screen.texts(games).contains("Space Racer"));
		// The 2 in the label matches games_playing in bob's JSON and the two titles checked above.
		assertTrue(Screen.texts(games).contains("All (2)"));
		assertEquals("bob", standIn.server.last("/get_games").params.get("for_username"));
		// The filter value is you while for_username names bob.
		assertEquals("you", standIn.server.last("/get_games").params.get("stream_filter"));
	}
}
