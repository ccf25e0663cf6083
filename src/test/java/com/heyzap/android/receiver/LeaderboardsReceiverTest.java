/*
 * Sends the broadcasts a game addresses straight to LeaderboardsReceiver's component, each marked
 * by a leaderboard_action extra and the game's package. It then checks both the API request the
 * receiver makes and the dialog it opens. The score case first stores a pending challenge, so the
 * score is posted against the challenged user and the challenge overlay shows. The unlock case
 * checks the request's key and the achievement dialog. Every test starts signed in through logIn.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.heyzap.android.Screen.texts;
import static com.heyzap.android.Screen.window;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.AchievementDialogFull;
import com.heyzap.android.dialog.LeaderboardScoreDialogChallenge;
import com.heyzap.android.model.Challenge;
import com.heyzap.android.util.Utils;
import com.heyzap.stub.ApiServer;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Broadcasts a game sends to the receiver's component. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsReceiverTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() throws Exception {
		standIn.signIn();
	}

	private Intent fromGame(String action) {
		Intent intent = new Intent();
		// An explicit component delivers the broadcast to this receiver without relying on any
		// intent filter for the action.
		intent.setComponent(new ComponentName(app, LeaderboardsReceiver.class));
		intent.putExtra("leaderboard_action", action);
		intent.putExtra("game_context_package", "com.example.spaceracer");
		return intent;
	}

	@Test
	public void scoreForAChallengedLevelShowsTheOverlayAndPostsTheScore() {
		// what the Challenge button of a leaderboard row stores before the game starts
		Challenge.initiateChallenge(app, "bob", "Bob Gamer", "", "com.example.spaceracer", null, "7", "Moon Track", 0, 0, null, false);

		// The score carries level 7, the same level as the stored challenge, and the posted
		// request is expected to name the challenged user.
		Intent score = fromGame("show_score_overlay");
		score.putExtra("score", "1500");
		// score is the raw value and display_score the formatted one, and both are posted
		// unchanged.
		score.putExtra("display_score", "1,500");
		score.putExtra("level", "7");
		app.sendBroadcast(score);
		// Idling the main looper lets the receiver's posted work run before the test waits for the
		// request.
		shadowOf(Looper.getMainLooper()).idle();

		StandIn.await(() -> standIn.server.last("/in_game_api/leaderboard/new_score") != null);
		ApiServer.Request request = standIn.server.last("/in_game_api/leaderboard/new_score");
		assertEquals("POST", request.method);
		assertEquals("1500", request.params.get("score"));
		assertEquals("1,500", request.params.get("display_score"));
		assertEquals("7", request.params.get("level"));
		assertEquals("bob", request.params.get("challenge_user"));

		View shown = window(LeaderboardScoreDialogChallenge.class);
		assertNotNull(shown);
		// The overlay fills in asynchronously, so the test waits for its closing line before
		// checking the rest: both players' names, the new score against "No score", and each
		// side's win count.
		StandIn.await(() -> texts(shown).contains("Now it's up to Bob Gamer to beat your score!"));
		assertTrue(texts(shown).toString(), texts(shown).containsAll(List.of("Ann Player", "1,500", "Bob Gamer", "No score", "1 win", "0 wins")));
	}

	@Test
	public void unlockPostsTheAchievementsAndShowsTheUnlockedOnes() {
		Intent unlock = fromGame("unlock_achievements");
		unlock.putExtra("unlock_achievements", "3");
		app.sendBroadcast(unlock);
		shadowOf(Looper.getMainLooper()).idle();

		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AchievementDialogFull);
		ApiServer.Request request = standIn.server.last("/in_game_api/achievements/unlock");
		assertEquals("POST", request.method);
		assertEquals("3", request.params.get("achievement_ids"));
		// The key is the MD5 hex of the achievement ids followed directly by the game's package
		// name, with no separator.
		assertEquals(Utils.md5Hex("3com.example.spaceracer"), request.params.get("key"));

		AchievementDialogFull dialog = (AchievementDialogFull) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> shown = texts(dialog);
		// The dialog must show the unlocked achievement's heading, its title and its description.
		assertTrue(shown.toString(), shown.containsAll(List.of("New Achievement Unlocked!", "First Lap", "Finish your first race")));
	}
}
