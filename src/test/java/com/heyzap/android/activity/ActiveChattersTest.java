/*
 * Checks that the active-chatters screen, opened with a game as its "game" extra, asks the server
 * for that game's chatters and lists the first one by name. The test signs in, builds and sets up
 * the activity, then polls until a row has drawn before reading the request and the row's text.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveChattersTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsThePeopleTalkingInTheGamesChat() {
		standIn.signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActiveChatters.class)
				.putExtra("game", new Game("com.example.spaceracer"));
		ActiveChatters screen = Robolectric.buildActivity(ActiveChatters.class, intent).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.user_list);
		// Rows fill in only after the server answers, so the test polls until the first child
		// exists and has its name view; reading right after setup could find an empty list.
		StandIn.await(() -> rows.getChildCount() >= 1 && rows.getChildAt(0).findViewById(R.id.user_name) != null);
		// The game's package travels as for_game_package on the latest /get_active_chatters
		// request.
		assertEquals("com.example.spaceracer", standIn.server.last("/get_active_chatters").params.get("for_game_package"));
		assertEquals("Bob Gamer", ((TextView) rows.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
	}
}
