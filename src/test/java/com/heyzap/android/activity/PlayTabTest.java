/*
 * Opens the check-in hub on its Play tab and tests the installed games list, the empty states, the
 * game popover with its actions, and the menu's notification toggle. Popovers are opened with a
 * real down-and-up touch dispatched to the hub's window, and what the hub started is read from its
 * shadow. The After hook resets static state held by the tab and the package cache. One test swaps
 * the StandIn's stub server to watch the order of requests.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Package;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.stub.ApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * The next test's app starts anew: signed out (CurrentUser is static), reloading the tab on
	 * resume (a popover action keeps the next return from reloading), measuring its screen (the tab
	 * keeps the first screen's height), and without the game a test installed, even one that failed
	 * (the games cache is static too).
	 */
	@After
	public void startAnew() throws Exception {
		SignedOut.start();
		PlayTab.setShouldRefreshOnResume(true);
		ReflectionHelpers.setStaticField(PlayTab.class, "screenDp", 0);
		Package.packageRemoved("com.example.starminer");
	}

	/** Signed in, the hub opened on the Play tab. */
	private CheckinHub playTab() {
		standIn.signIn();
		return Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PLAY_TAB)).setup().get();
	}

	/**
	 * A finger's tap on the view, given to the hub's window at the view's place on the screen; a
	 * tap of its own, not the second of a double tap.
	 */
	private static void tap(CheckinHub hub, View view) {
		// Idling the main looper for one millisecond more than the double-tap timeout lets any
		// earlier tap expire before this one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The touch lands at the view's centre: its screen position plus half its width and
		// height. The up event follows the down by 50 ms at the same point.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = hub.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void theHubsStartAddsTheInstalledPackagesTheServerCallsGames() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.starminer";
		info.versionName = "1.0";
		info.firstInstallTime = 1200000000000L;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Star Miner";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// the initializers run at most once a minute, and an earlier test's hub may have run them
		Field lastAttempt = InitializationManager.class.getDeclaredField("lastAttempt");
		lastAttempt.setAccessible(true);
		lastAttempt.set(null, 0L);
		// the check-ins answer only updates rows there are: it is asked for once the games are in
		boolean[] gameInWhenCheckinsAsked = {false};
		// The rule's server is stopped and replaced by a subclass that uses the same stub
		// directory and port. Its onRequest hook records whether the game was already among the
		// installed games when the check-ins request arrived.
		standIn.server.stop();
		// The stub directory can be overridden with the stub.api.dir system property. The port
		// comes from the app's own resource, so the app reaches the new server unchanged.
		standIn.server = new ApiServer(new File(System.getProperty("stub.api.dir", "../stubs/api")), RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.api_port)) {
			@Override
			protected void onRequest(Request request) {
				if (request.path.equals("/get_most_recent_check_ins")) {
					gameInWhenCheckinsAsked[0] = Package.getInstalledGames().contains(info.packageName);
				}
			}
		};
		standIn.server.start();

		// The first hub's start adds the package. The test waits for that before building a second
		// hub, whose Play tab is then checked for the game.
		playTab();
		StandIn.await(() -> Package.getInstalledGames().contains(info.packageName));
		Activity play = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PLAY_TAB)).setup().get()
				.getLocalActivityManager().getActivity(CheckinHub.PLAY_TAB);
		StandIn.await(() -> Screen.texts(play.findViewById(R.id.my_games)).contains("Star Miner"));
		// last_played is filled from the check-ins answer, so a matching value shows that the
		// check-ins were applied to the new row.
		StandIn.await(() -> {
			try (Cursor row = OpenHelper.getDatabase().rawQuery("SELECT last_played FROM games WHERE package_name = ?", new String[] {info.packageName})) {
				return row.moveToFirst() && row.getLong(0) == 1300000000L; // the stand-in's check-in time
			}
		});
		assertTrue(gameInWhenCheckinsAsked[0]);
		// time_installed holds seconds: a firstInstallTime of 1200000000000 ms divided by 1000
		// gives 1200000000.
		try (Cursor row = OpenHelper.getDatabase().rawQuery("SELECT time_installed FROM games WHERE package_name = ?", new String[] {info.packageName})) {
			assertTrue(row.moveToFirst());
			assertEquals(1200000000L, row.getLong(0));
		}
	}

	@Test
	public void withoutFriendsGamesTheTabOffersAddFriendsAndItsExploreGamesOpensTheGamesTab() throws Exception {
		standIn.signIn();
		// An empty games array makes the friends games section show its empty view.
		standIn.answer("in_game_api/games/play_friends_games", "{\"status\": 200, \"games\": []}");
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PLAY_TAB)).setup().get();
		Activity play = hub.getLocalActivityManager().getActivity(CheckinHub.PLAY_TAB);
		StandIn.await(() -> play.findViewById(R.id.friend_games_empty).isShown());

		tap(hub, Screen.await(hub, "Add friends"));
		// Idling lets the click posted by the touch run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AddFriends.class.getName(), shadowOf((Activity) hub).getNextStartedActivity().getComponent().getClassName());
		// The my-games empty view is clicked directly, and the click switches the hub to the games
		// tab.
		play.findViewById(R.id.my_games_empty).performClick();
		assertEquals(CheckinHub.GAMES_TAB, hub.getTabHost().getCurrentTabTag());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void onATallScreenTheInstalledGamesRowIsInTheWindow() {
		// The h2000dp qualifier gives a screen 2000 dp tall. Clearing screenDp first makes the tab
		// measure this screen.
		ReflectionHelpers.setStaticField(PlayTab.class, "screenDp", 0);
		// installed, as the package-added receiver records it
		PlayFriendsNetworkSelectorTest.installGame();
		Package.gameAdded("com.example.spaceracer", false);
		CheckinHub hub = playTab();
		View mine = hub.getLocalActivityManager().getActivity(CheckinHub.PLAY_TAB).findViewById(R.id.my_games);

		// Tapping the game inside my_games and then seeing Launch shows that the row was laid out
		// within the window and received the touch.
		tap(hub, Screen.await(mine, "Space Racer"));
		Screen.await(hub, "Launch");
		// Removed here so that later tests start without the game.
		Package.packageRemoved("com.example.spaceracer");
	}

	@Test
	public void tappingAGameOpensItsPopoverWhosePlayWithFriendsOpensTheSelector() {
		CheckinHub hub = playTab();

		tap(hub, Screen.await(hub, "Space Racer"));
		Screen.click(hub, "Play with friends");

		Intent selector = shadowOf((Activity) hub).getNextStartedActivity();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), selector.getComponent().getClassName());
		assertEquals("Space Racer", ((Game) selector.getParcelableExtra("game")).getName());
		// Once the choice is made, the popover is hidden again.
		assertEquals(View.GONE, hub.getLocalActivityManager().getActivity(CheckinHub.PLAY_TAB).findViewById(R.id.popover).getVisibility());
	}

	@Test
	public void launchInstallsAGameNotOnTheDeviceAndStartsAnInstalledOne() {
		CheckinHub hub = playTab();

		tap(hub, Screen.await(hub, "Space Racer"));
		// With the game not installed, the popover offers Install instead of Launch.
		assertNull(Screen.find(hub, "Launch"));
		Screen.click(hub, "Install");
		Intent market = shadowOf((Activity) hub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The store link has further query parameters after the package, so only its start is
		// compared.
		assertTrue(market.getDataString().startsWith("market://details?id=com.example.spaceracer&"));

		// Installing the game between taps turns the same popover's button into Launch on the next
		// tap.
		PlayFriendsNetworkSelectorTest.installGame();
		tap(hub, Screen.await(hub, "Space Racer"));
		Screen.click(hub, "Launch");
		Intent[] game = new Intent[1];
		StandIn.await(() -> (game[0] = shadowOf((Activity) hub).getNextStartedActivity()) != null);
		assertEquals("com.example.spaceracer.Main", game[0].getComponent().getClassName());
	}

	@Test
	public void onlyAGameWithLeaderboardsOffersThemAndTheyOpenForIt() {
		CheckinHub hub = playTab();

		tap(hub, Screen.await(hub, "Space Racer"));
		// A game without leaderboards gets no such button; the second tap, on a game that has
		// them, replaces the popover.
		assertNull(Screen.find(hub, "Leaderboards"));
		tap(hub, Screen.await(hub, "Block Drop"));
		Screen.click(hub, "Leaderboards");

		Intent leaderboards = shadowOf((Activity) hub).getNextStartedActivity();
		assertEquals(Leaderboards.class.getName(), leaderboards.getComponent().getClassName());
		assertEquals("Block Drop", ((Game) leaderboards.getParcelableExtra("game")).getName());
	}

	/** Selects the menu item of the tab with the title, failing if the menu has none. */
	private static void menu(Activity tab, String title) {
		// Builds a fresh menu, lets the tab fill it through onPrepareOptionsMenu, and selects the
		// first item whose title matches exactly. Titles change with state, so the menu is
		// prepared again on every call.
		RoboMenu menu = new RoboMenu(tab);
		tab.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				tab.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void menuDisablesAndEnablesThePlayGamesNotification() {
		CheckinHub hub = playTab();
		Activity play = hub.getLocalActivityManager().getActivity(CheckinHub.PLAY_TAB);
		NotificationManager manager = (NotificationManager) play.getSystemService(Context.NOTIFICATION_SERVICE);

		// Disabling clears play_notification_enabled and leaves no notification with id 2;
		// enabling sets the preference and posts that notification again.
		menu(play, "Disable 'Play Games' Notification");
		StandIn.await(() -> !PrefsUtils.getPrefs().getBoolean("play_notification_enabled", true));
		assertNull(shadowOf(manager).getNotification(2));

		menu(play, "Enable 'Play Games' Notification");
		StandIn.await(() -> shadowOf(manager).getNotification(2) != null);
		assertTrue(PrefsUtils.getPrefs().getBoolean("play_notification_enabled", false));
	}
}
