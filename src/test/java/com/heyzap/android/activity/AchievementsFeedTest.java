/*
 * Follows the path from a game's broadcast to the achievements list. LeaderboardsReceiver gets
 * show_achievements and a game package, and it starts AchievementsFeed. The feed list of
 * AchievementsFeed fills from the stub's get_achievements and get_game_data answers for that
 * package. The signed-in state comes from StandIn.signIn.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.heyzap.android.Screen.texts;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.receiver.LeaderboardsReceiver;
import com.heyzap.stub.ApiServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementsFeedTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void achievementsAGameAsksForListTheirRows() throws Exception {
		standIn.signIn();
		Application app = RuntimeEnvironment.getApplication();
		Intent fromGame = new Intent();
		// Naming the component sends the broadcast to LeaderboardsReceiver alone.
		fromGame.setComponent(new ComponentName(app, LeaderboardsReceiver.class));
		fromGame.putExtra("leaderboard_action", "show_achievements");
		fromGame.putExtra("game_context_package", "com.example.spaceracer");
		app.sendBroadcast(fromGame);
		// Running the main looper delivers the broadcast, so the receiver has started its activity
		// by the next line.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AchievementsFeed.class.getName(), started.getComponent().getClassName());
		AchievementsFeed feed = Robolectric.buildActivity(AchievementsFeed.class, started).setup().get();

		View list = feed.findViewById(R.id.feed);
		// Moon Walker is awaited as the sign that the list has filled; the other rows are then
		// checked at once.
		StandIn.await(() -> texts(list).contains("Moon Walker"));
		// The list's texts are the failure message, so a failure shows what was actually there.
		assertTrue(texts(list).toString(), texts(list).containsAll(List.of("First Lap", "Finish your first race", "Win on the Moon Track")));
		ApiServer.Request request = standIn.server.last("/in_game_api/achievements/get_achievements");
		assertEquals("com.example.spaceracer", request.params.get("game_context_package"));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_game_data").params.get("for_game_package"));
	}
}
