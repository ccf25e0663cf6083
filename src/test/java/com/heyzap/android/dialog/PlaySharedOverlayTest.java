/*
 * Walks the overlay through every destination in a single test: the hub and play-friends from the
 * first showing, the game page after a comment, the leaderboards for a game registered with them,
 * and sign-in first when the user is signed out. Each overlay is new, created either by
 * gameStarted or by show(8000), and is found through shown, which waits for the latest overlay
 * window and its text. Some screens are started directly and others through
 * PlaySharedOverlayProxy, whose extra proxied unwraps. The board game's install is removed after
 * the test.
 */
package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlaySharedOverlayProxy;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.util.CheckinManager;

import org.json.heyzap.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaySharedOverlayTest {
	private static final String GAME = "com.example.spaceracer";
	private static final String BOARD_GAME = "com.example.blockdrop";

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theOverlayLeadsToTheHubPlayFriendsTheGamePageTheBoardAndTheSignIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		standIn.signIn();
		install(GAME, "Space Racer");

		// the game sessions and launches of earlier tests are over, as after a while
		CheckinManager.latestLaunch = null;
		CheckinManager.instance().recordGameActive(null);
		// what the app's service does when it sees the game come to the front
		CheckinManager.instance().gameStarted(new Game(GAME), false);
		PlaySharedOverlay overlay = shown("Play Shared!");
		// The overlay is shorter than the display height, so it is not a full-screen window.
		assertTrue(overlay.getHeight() < overlay.getResources().getDisplayMetrics().heightPixels);
		overlay.findViewById(R.id.wrapper).performClick();
		// The wrapper opens the hub directly, not through the proxy.
		assertEquals(CheckinHub.class.getName(), next().getComponent().getClassName());
		// The player count is awaited because it appears only after the overlay is already
		// showing.
		Screen.await(overlay, "1,234 Players Online");
		overlay.findViewById(R.id.display_players).performClick();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), proxied(next()).getComponent().getClassName());

		// as PlaySharedOverlayComment shows it again after the comment
		new PlaySharedOverlay(app, new Game(GAME), true).show(8000);
		// The true flag gives the commented state; View All opens the same game's page through the
		// proxy.
		Screen.click(shown("Commented!"), "View All");
		Intent page = proxied(next());
		assertEquals(GameDetails.class.getName(), page.getComponent().getClassName());
		assertEquals(GAME, ((Game) page.getParcelableExtra("game")).getPackageName());

		// a game whose install was registered with leaderboards
		install(BOARD_GAME, "Block Drop");
		Package.gameAdded(BOARD_GAME, true);
		new PlaySharedOverlay(app, new Game(BOARD_GAME), false).show(8000);
		Screen.click(shown("Play Shared!"), "Challenge Friends");
		Intent board = next();
		assertEquals(Leaderboards.class.getName(), board.getComponent().getClassName());
		// The board opens on the all_players tab.
		assertEquals("all_players", board.getStringExtra("tab"));

		// signed out, the sign-in comes first, then the board
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		// The same board game shown again, now with the user unregistered, greets with Welcome
		// Back and a log-in.
		new PlaySharedOverlay(app, new Game(BOARD_GAME), false).show(8000);
		Screen.click(shown("Welcome Back!"), "Log in");
		Intent proxy = next();
		assertEquals(LoginSignupSplash.class.getName(), proxied(proxy).getComponent().getClassName());
		// followingIntent holds the board that opens after sign-in, with its launch button turned
		// on.
		Intent following = proxy.getParcelableExtra("followingIntent");
		assertEquals(Leaderboards.class.getName(), following.getComponent().getClassName());
		assertTrue(following.getBooleanExtra("show_launch_button", false));
	}

	/** The game's uninstall, as the app records it, so its leaderboards stay with this test. */
	@After
	public void uninstall() {
		Package.packageRemoved(BOARD_GAME);
	}

	private static void install(String packageName, String label) {
		// The package is installed only in the package manager's shadow, with nonLocalizedLabel as
		// its visible name.
		PackageInfo game = new PackageInfo();
		game.packageName = packageName;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = packageName;
		game.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
	}

	/** The latest overlay shown, once it shows the text. */
	private static PlaySharedOverlay shown(String text) {
		// Waits for any overlay window first, because the text wait needs the overlay object
		// itself.
		StandIn.await(() -> Screen.window(PlaySharedOverlay.class) != null);
		PlaySharedOverlay overlay = Screen.window(PlaySharedOverlay.class);
		Screen.await(overlay, text);
		return overlay;
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent the overlay's proxy is to start. */
	private static Intent proxied(Intent proxy) {
		// Fails unless the intent is for PlaySharedOverlayProxy, then unwraps the intent in its
		// extra.
		assertEquals(PlaySharedOverlayProxy.class.getName(), proxy.getComponent().getClassName());
		return proxy.getParcelableExtra("intent");
	}
}
