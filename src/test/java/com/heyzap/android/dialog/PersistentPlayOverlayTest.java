/*
 * Tests the persistent overlay that appears when a friend's play request launches a game. shown()
 * follows the real path from the game page to the game start and returns the new overlay; each
 * test then presses one of the overlay's buttons or lets it time out. Sign-in and the installed
 * game are set up before every test because shown() needs both. The overlay is removed on the main
 * looper after a button press, so tests idle the looper for a second before checking that it is
 * gone.
 */
package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlayFriendsNetworkSelectorTest;
import com.heyzap.android.activity.PlaySharedOverlayProxy;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.CheckinManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentPlayOverlayTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void signIn() {
		standIn.signIn();
		PlayFriendsNetworkSelectorTest.installGame();
	}

	/**
	 * A friend's play request tapped in the status bar: the game page launches the game with the
	 * overlay, which shows once the service sees the game in front.
	 */
	private PersistentPlayOverlay shown() throws Exception {
		// The game is read from the API stub file through a path relative to the working
		// directory, and only its game object is used.
		Game game = Game.createOrUpdate(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_game_data.json")))).getJSONObject("game"));
		// The address names game 101 with an other_user, and launch_if_available makes the page
		// start the game at once, which the next line checks by the game's main activity.
		Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://game/101?launch_if_available&other_user=bob")).putExtra("game", game);
		GameDetails page = Robolectric.buildActivity(GameDetails.class, tap).setup().get();
		assertEquals("com.example.spaceracer.Main", shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Any overlay left from earlier is noted, so that the wait below accepts only a newly
		// added window.
		PersistentPlayOverlay earlier = Screen.window(PersistentPlayOverlay.class);
		// Reporting the game as started through CheckinManager is what brings the overlay up; the
		// wait needs both a new window and the friend's display name inside it.
		CheckinManager.instance().gameStarted(new Game("com.example.spaceracer"), true);
		StandIn.await(() -> Screen.window(PersistentPlayOverlay.class) != earlier && Screen.texts(Screen.window(PersistentPlayOverlay.class)).contains("Bob Gamer"));
		// The check-in sent when the game starts carries the friend's username as
		// play_with_username.
		assertEquals("bob", standIn.server.last("/checkin").params.get("play_with_username"));
		return Screen.window(PersistentPlayOverlay.class);
	}

	private static Intent started() {
		// The overlay's buttons start their screens through the application, so those intents are
		// read from the application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void nudgeReachesTheFriendAndCommentOpensTheirThread() throws Exception {
		PersistentPlayOverlay overlay = shown();

		Screen.click(overlay, "Nudge");
		StandIn.await(() -> standIn.server.last("/in_game_api/pwf/nudge") != null);
		assertEquals("bob", standIn.server.last("/in_game_api/pwf/nudge").params.get("other_user"));
		assertEquals("com.example.spaceracer", standIn.server.last("/in_game_api/pwf/nudge").params.get("game_context_package"));
		// The overlay's text changes to Nudged once the nudge is handled.
		Screen.await(overlay, "Nudged");

		Screen.click(overlay, "Comment");
		// Comment opens the thread through PlaySharedOverlayProxy, whose "intent" extra holds the
		// GroupableStreamDetails intent checked below.
		Intent proxy = started();
		assertEquals(PlaySharedOverlayProxy.class.getName(), proxy.getComponent().getClassName());
		Intent comment = proxy.getParcelableExtra("intent");
		assertEquals(GroupableStreamDetails.class.getName(), comment.getComponent().getClassName());
		assertEquals("bob", comment.getStringExtra("other_username"));
		assertEquals("com.example.spaceracer", comment.getStringExtra("game_package"));
		// One second of main-looper time lets the overlay's delayed removal run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(overlay.isShowing());
	}

	@Test
	public void backReturnsToPlayWithFriends() throws Exception {
		PersistentPlayOverlay overlay = shown();

		Screen.click(overlay, "Back");
		Intent back = started();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), back.getComponent().getClassName());
		assertEquals("com.example.spaceracer", ((Game) back.getParcelableExtra("game")).getPackageName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(overlay.isShowing());
	}

	@Test
	public void closeTakesTheOverlayAway() throws Exception {
		PersistentPlayOverlay overlay = shown();

		Screen.click(overlay, "Close");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(overlay.isShowing());
	}

	@Test
	public void collapsesAfterSevenSecondsAndGoesWhenTheGameStops() throws Exception {
		PersistentPlayOverlay overlay = shown();

		// Eight seconds is past the seven-second collapse, after which the Back text is no longer
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertFalse(Screen.texts(overlay).contains("Back"));
		// A bare GAME_STOPPED broadcast with no extras is enough to remove the overlay.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.heyzap.android.intent.GAME_STOPPED"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(overlay.isShowing());
	}
}
