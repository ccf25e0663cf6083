/*
 * Checks the play-together games screen for another user: it asks the games endpoint with that
 * user's username as other_user, lists the games by title, and a tapped row opens the network
 * selector with the same user as stream_owner.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.R;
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
public class UsersPlayFriendsGamesTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheGamesToPlayTogetherAndARowOpensTheNetworkSelector() throws Exception {
		standIn.signIn();
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsersPlayFriendsGames.class).putExtra("user", bob);
		UsersPlayFriendsGames screen = Robolectric.buildActivity(UsersPlayFriendsGames.class, intent).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.game_list);
		// The wait needs the row's action view as well as the row, since the game title is read
		// from that view next.
		StandIn.await(() -> rows.getChildCount() >= 1 && rows.getChildAt(0).findViewById(R.id.action) != null);
		assertEquals("bob", standIn.server.last("/in_game_api/pwf/get_games_to_play_together").params.get("other_user"));
		assertEquals("Space Racer", ((TextView) rows.getChildAt(0).findViewById(R.id.action)).getText().toString());

		rows.getChildAt(0).performClick();
		// The selector comes from a plain start, so it is read from the ordinary started-activity
		// queue.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), next.getComponent().getClassName());
		// stream_owner carries the username, not the display name.
		assertEquals("bob", next.getStringExtra("stream_owner"));
	}
}
