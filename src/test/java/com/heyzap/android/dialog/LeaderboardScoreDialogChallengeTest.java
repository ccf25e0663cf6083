/*
 * Checks the challenge score overlay over its whole round trip: a leaderboard row opens it, its
 * button launches the game on the board's level, and a score the game reports by broadcast is sent
 * to new_score and answered in the overlay. board() opens Leaderboards on a tab and waits for a
 * row, startGame() presses the overlay's button and checks the launch, and report() and score()
 * play the game's side. The overlay is looked up with window() each time it is needed, and a
 * new_score answer is always queued before the score is reported.
 */
package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.heyzap.android.Screen.click;
import static com.heyzap.android.Screen.texts;
import static com.heyzap.android.Screen.window;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.PlayFriendsNetworkSelectorTest;
import com.heyzap.android.receiver.LeaderboardsReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardScoreDialogChallengeTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Initialised per test instance, after Robolectric has created the application for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() {
		standIn.signIn();
		// Signing in comes first, then installGame from another test class; both run before every
		// test here.
		PlayFriendsNetworkSelectorTest.installGame();
	}

	/** The board of Moon Track on the tab, its rows loaded. */
	private Leaderboards board(String tab, String row) {
		Intent intent = new Intent(app, Leaderboards.class);
		// Level "7" is checked again on the launch intent and on the board Challenge others
		// reopens, and report() sends the same value.
		intent.putExtra("level", "7");
		intent.putExtra("tab", tab);
		intent.putExtra("game_context_package", "com.example.spaceracer");
		Leaderboards leaderboards = Robolectric.buildActivity(Leaderboards.class, intent).setup().get();
		FrameLayout feeds = (FrameLayout) leaderboards.findViewById(R.id.feed_frame);
		// Texts of the whole feed frame are searched, so the row is found in whichever list the
		// tab shows.
		StandIn.await(() -> texts(feeds).contains(row));
		return leaderboards;
	}

	/** Starts the game from the overlay's button: the game's screen, opened on the level. */
	private Intent startGame(String button) {
		LeaderboardScoreDialogChallenge overlay = window(LeaderboardScoreDialogChallenge.class);
		click(overlay, button);
		// A one-element array lets the lambda store the intent it found, since a local it captures
		// cannot be reassigned.
		Intent[] launched = new Intent[1];
		// The game is started on the application, so the intent is read from the application's
		// shadow and polled until one appears.
		StandIn.await(() -> (launched[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("com.example.spaceracer.Main", launched[0].getComponent().getClassName());
		assertEquals("7", launched[0].getStringExtra("level"));
		assertFalse(overlay.isShowing());
		return launched[0];
	}

	/** The game reports a score for Moon Track, as the game-side SDK does. */
	private LeaderboardScoreDialogChallenge score(String score, String displayScore) {
		report(score, displayScore);
		// Returns only once new_score has been sent, so callers can read its parameters straight
		// away.
		StandIn.await(() -> standIn.server.last("/in_game_api/leaderboard/new_score") != null);
		return window(LeaderboardScoreDialogChallenge.class);
	}

	private void report(String score, String displayScore) {
		Intent intent = new Intent();
		// An explicit component sends the broadcast straight to LeaderboardsReceiver.
		intent.setComponent(new ComponentName(app, LeaderboardsReceiver.class));
		intent.putExtra("leaderboard_action", "show_score_overlay");
		intent.putExtra("game_context_package", "com.example.spaceracer");
		intent.putExtra("score", score);
		intent.putExtra("display_score", displayScore);
		intent.putExtra("level", "7");
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before report returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptingAChallengeLaunchesTheGameAndTheScoreAnswersIt() throws Exception {
		Leaderboards leaderboards = board("challenges", "Bob Gamer");
		click(leaderboards, "Accept");
		LeaderboardScoreDialogChallenge overlay = window(LeaderboardScoreDialogChallenge.class);
		assertTrue(texts(overlay).toString(), texts(overlay).containsAll(List.of(
				"Bob Gamer is challenging you! Beat 1,200 in Moon Track to win!", "Accept Challenge", "0 wins", "1 win")));
		startGame("Accept Challenge");

		// Queued before the score is reported, so the new_score request gets this won result with
		// one match.
		standIn.answer("in_game_api/leaderboard/new_score", "{\"status\": 200, \"challenge\": {\"wins\": 1, \"other_wins\": 1, "
				+ "\"win_status\": \"won\", \"match_history\": [{\"self_display_score\": \"1,300\", \"other_display_score\": \"1,200\"}]}}");
		LeaderboardScoreDialogChallenge result = score("1300", "1,300");
		// challenge_user is the challenger's username, from the row that was accepted.
		assertEquals("bob", standIn.server.last("/in_game_api/leaderboard/new_score").params.get("challenge_user"));
		StandIn.await(() -> texts(result).contains("Congratulations! You have defeated Bob Gamer in Moon Track!"));
		assertTrue(texts(result).toString(), texts(result).containsAll(List.of("1,300", "1,200", "1 win")));
		click(result, "Challenge others");
		assertFalse(result.isShowing());
	}

	@Test
	public void aFailedAnswerIsSentAgainByTryAgainAndChallengeOthersThenCloses() throws Exception {
		click(board("challenges", "Bob Gamer"), "Accept");
		startGame("Accept Challenge");

		// With the server stopped the first send fails and the overlay shows its error text.
		standIn.server.stop();
		report("1300", "1,300");
		LeaderboardScoreDialogChallenge result = window(LeaderboardScoreDialogChallenge.class);
		StandIn.await(() -> texts(result).contains("Error sending score!"));
		// An answer is queued before Try Again so the resend succeeds.
		standIn.answer("in_game_api/leaderboard/new_score", "{\"status\": 200}");
		click(result, "Try Again");
		StandIn.await(() -> texts(result).contains("Challenge others"));
		click(result, "Challenge others");
		assertFalse(result.isShowing());
		// Only one new_score request is recorded, the resend after Try Again.
		assertEquals(1, standIn.server.requests().stream().filter(r -> r.path.equals("/in_game_api/leaderboard/new_score")).count());
	}

	@Test
	public void aFriendsRowStartsAChallengeAndChallengeOthersOpensTheBoard() throws Exception {
		Leaderboards leaderboards = board("friends", "Dan Friend");
		// On the friends tab the row's button is Rematch, which opens the overlay for a new
		// challenge with that friend.
		click(leaderboards, "Rematch");
		LeaderboardScoreDialogChallenge overlay = window(LeaderboardScoreDialogChallenge.class);
		assertTrue(texts(overlay).toString(), texts(overlay).contains("Get a score in Moon Track to start your challenge with Dan Friend."));
		startGame("Start Game");

		// A bare status 200 with no challenge object leads the overlay to the
		// waiting-for-the-opponent text.
		standIn.answer("in_game_api/leaderboard/new_score", "{\"status\": 200}");
		LeaderboardScoreDialogChallenge result = score("1100", "1,100");
		assertEquals("dan", standIn.server.last("/in_game_api/leaderboard/new_score").params.get("challenge_user"));
		StandIn.await(() -> texts(result).contains("Now it's up to Dan Friend to beat your score!"));
		click(result, "Challenge others");
		// Here Challenge others opens the board again on the all_players tab, with the same level
		// and game.
		Intent board = shadowOf(app).getNextStartedActivity();
		assertEquals(Leaderboards.class.getName(), board.getComponent().getClassName());
		assertEquals("7", board.getStringExtra("level"));
		assertEquals("all_players", board.getStringExtra("tab"));
		assertEquals("com.example.spaceracer", board.getStringExtra("game_context_package"));
	}
}
