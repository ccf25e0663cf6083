/*
 * Opens the Players screen with a Game extra for one package name. It waits until a player's name
 * is shown, then checks that the players request carried that package as for_game_package.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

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
public class PlayersTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsThePlayersOfTheGame() {
		Players players = Robolectric.buildActivity(Players.class,
				new Intent().putExtra("game", new Game("com.example.spaceracer"))).setup().get();
		// The list is filled only after the players request is answered, so the test waits for the
		// name to appear instead of reading the screen right after setup.
		StandIn.await(() -> Screen.texts(players).contains("Bob Gamer"));

		assertEquals("com.example.spaceracer", standIn.server.last("/get_players").params.get("for_game_package"));
	}
}
