/*
 * Tests the leaderboard screen, which is opened with a level, an optional tab and a game package.
 * The all-players board lists scores and the user's own row, the toggle switches to the friends
 * board, and the level picker reloads every board for the new level. Other tests cover a
 * signed-out Save that asks the user to sign in, an empty friends board that offers Add Friends,
 * and the invite and launch buttons. Each test fills the intent extras itself and, where it needs
 * to, replaces one server answer with standIn.answer before building the activity.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.heyzap.android.Screen.click;
import static com.heyzap.android.Screen.texts;
import static com.heyzap.android.Screen.window;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.LeaderboardLevelsDialog;
import com.heyzap.android.model.Game;
import com.heyzap.stub.ApiServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void boardListsScoresAndTabOrLevelSwitchShowsTheOtherFeed() throws Exception {
		standIn.signIn();
		// as the challenge overlay opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Leaderboards.class);
		// The level is a string extra, and it comes back unchanged as the level parameter of each
		// board request.
		intent.putExtra("level", "7");
		intent.putExtra("tab", "all_players");
		intent.putExtra("game_context_package", "com.example.spaceracer");
		Leaderboards leaderboards = Robolectric.buildActivity(Leaderboards.class, intent).setup().get();

		FrameLayout feeds = (FrameLayout) leaderboards.findViewById(com.heyzap.android.R.id.feed_frame);
		// A row from the board's response is awaited before anything in the feed frame is read.
		StandIn.await(() -> texts(feeds).contains("Cat Racer"));
		assertTrue(texts(feeds).toString(), texts(feeds).containsAll(List.of("Bob Gamer", "1st", "1,100 points")));
		ApiServer.Request everyone = standIn.server.last("/in_game_api/leaderboard/everyone");
		assertEquals("7", everyone.params.get("level"));
		assertEquals("com.example.spaceracer", everyone.params.get("for_game_package"));
		View ownRow = leaderboards.findViewById(com.heyzap.android.R.id.user_row);
		// The own row reads score, rank and name in view order: 900 points at rank 5 on the
		// everyone board.
		assertEquals(List.of("900", "5", "Ann Player"), texts(ownRow));

		((RadioGroup) leaderboards.findViewById(com.heyzap.android.R.id.toggle_row)).getChildAt(0).performClick();
		StandIn.await(() -> texts(feeds).contains("Dan Friend"));
		assertTrue(!texts(feeds).contains("Cat Racer"));
		assertEquals(List.of("900", "2", "Ann Player"), texts(ownRow));
		assertEquals("7", standIn.server.last("/in_game_api/leaderboard/friends_challenges").params.get("level"));

		// The level name opens LeaderboardLevelsDialog, and picking another level there reloads
		// the boards.
		click(leaderboards, "Moon Track");
		LeaderboardLevelsDialog picker = window(LeaderboardLevelsDialog.class);
		click(picker, "Sun Track");
		// Each of the three board endpoints is awaited in turn until it has been asked again with
		// level 8, so the order in which the requests arrive does not matter.
		for (String board : List.of("everyone", "friends_challenges", "challenges")) {
			StandIn.await(() -> "8".equals(standIn.server.last("/in_game_api/leaderboard/" + board).params.get("level")));
		}
	}

	@Test
	public void signedOutTheOwnRowsSaveAsksToSignIn() throws Exception {
		SignedOut.start();
		// Serves one active row while no one is signed in; pressing SAVE below must then lead to
		// LoginSignupSplash.
		standIn.answer("in_game_api/leaderboard/everyone", "{\"status\": 200, \"level\": {\"id\": \"7\", \"name\": \"Moon Track\"}, "
				+ "\"stream\": [{\"user\": {\"display_name\": \"YOU\"}, \"rank_text\": \"3rd\", \"active\": true}]}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Leaderboards.class);
		intent.putExtra("level", "7");
		intent.putExtra("game_context_package", "com.example.spaceracer");
		Leaderboards leaderboards = Robolectric.buildActivity(Leaderboards.class, intent).setup().get();

		click(leaderboards, "SAVE");
		assertEquals(LoginSignupSplash.class.getName(), shadowOf(leaderboards).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyFriendsBoardOffersToAddFriends() throws Exception {
		standIn.signIn();
		// An empty stream for the friends board is what brings up the Add Friends action clicked
		// below.
		standIn.answer("in_game_api/leaderboard/friends_challenges", "{\"status\": 200, \"stream\": []}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Leaderboards.class);
		intent.putExtra("level", "7");
		// The friends tab is opened first, so the empty answer is the first board shown.
		intent.putExtra("tab", "friends");
		intent.putExtra("game_context_package", "com.example.spaceracer");
		Leaderboards leaderboards = Robolectric.buildActivity(Leaderboards.class, intent).setup().get();

		click(leaderboards, "Add Friends");
		assertEquals(AddFriends.class.getName(), shadowOf(leaderboards).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inviteOpensPlayFriendsAndTheOwnRowLaunchesTheGameAtTheLevel() throws Exception {
		standIn.signIn();
		// Reuses installGame from PlayFriendsNetworkSelectorTest before the launch button is
		// pressed, because the launch is expected to start the game's own activity.
		PlayFriendsNetworkSelectorTest.installGame();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Leaderboards.class);
		intent.putExtra("level", "7");
		intent.putExtra("game_context_package", "com.example.spaceracer");
		Leaderboards leaderboards = Robolectric.buildActivity(Leaderboards.class, intent).setup().get();

		// The level name is awaited so the board has loaded before the buttons are pressed.
		Screen.await(leaderboards, "Moon Track");
		click(leaderboards, "Invite Friends");
		Intent invite = shadowOf(leaderboards).getNextStartedActivity();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), invite.getComponent().getClassName());
		assertEquals("invite", invite.getStringExtra("initial_tab"));
		// The invite carries the game as a parcelable, and its package must match the one the
		// screen was opened with.
		assertEquals("com.example.spaceracer", ((Game) invite.getParcelableExtra("game")).getPackageName());

		leaderboards.findViewById(com.heyzap.android.R.id.user_row).findViewById(com.heyzap.android.R.id.launch_button).performClick();
		// A one-element array lets the lambda store the intent it found, since a lambda can
		// capture only effectively final locals.
		Intent[] launched = new Intent[1];
		// The launch is recorded on the application, not on the leaderboard activity, so the
		// application's shadow is the one polled.
		StandIn.await(() -> (launched[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("com.example.spaceracer.Main", launched[0].getComponent().getClassName());
		// The game is started at the board's level, which is passed as a string extra.
		assertEquals("7", launched[0].getStringExtra("level"));
	}
}
