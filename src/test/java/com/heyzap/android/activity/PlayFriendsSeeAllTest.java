/*
 * Opens the see-all list of friends playing, with the endpoint and empty title its caller passes.
 * It checks that a friend, the game name and a Play button render and that the request asked for
 * twenty rows.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayFriendsSeeAllTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsTheFriendsPlaying() throws Exception {
		standIn.signIn();
		// The People tab has loaded the game its rows name.
		Game.createOrUpdate(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_game_data.json")))).getJSONObject("game"));
		// As the People tab's "See all" row (JumpFeedlette) opens it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayFriendsSeeAll.class);
		// The endpoint extra decides which stub path the list loads.
		intent.putExtra("endpoint", "/in_game_api/pwf/friend_players");
		// Nothing is asserted about the heading, so an empty title is enough.
		intent.putExtra("title", "");
		PlayFriendsSeeAll activity = Robolectric.buildActivity(PlayFriendsSeeAll.class, intent).setup().get();

		StandIn.await(() -> Screen.texts(activity).contains("Bob Gamer"));
		assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Space Racer", "Play")));
		// The intent carries no limit, so the page size of 20 comes from the screen itself.
		assertEquals("20", standIn.server.last("/in_game_api/pwf/friend_players").params.get("limit"));
	}
}
