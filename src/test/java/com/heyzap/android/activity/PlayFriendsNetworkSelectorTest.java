/*
 * Exercises the play-with-friends selector against the stub server: the play tab's friends list,
 * setting an in-game name, and requesting, inviting, rejecting and playing with a friend. It also
 * covers the install offer when the game is absent. Each test signs in, usually installs the game
 * into the shadow package manager, opens the selector as the game page would, and waits on rows by
 * name. The static installGame, open and row helpers are also used by other tests. Requests are
 * checked through the server's last recorded request for each path.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.PersistentPlayOverlay;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.stub.ApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlayFriendsNetworkSelectorTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Runs before each test, so every selector starts with a signed-in user.
	 */
	@Before
	public void signIn() {
		standIn.signIn();
	}

	/** Puts the game, with its launcher screen, on the device. */
	public static void installGame() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.spaceracer";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Space Racer";
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = info.packageName;
		launcher.activityInfo.name = "com.example.spaceracer.Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	/** Opened as the game page opens it, once it has loaded the game. */
	static PlayFriendsNetworkSelector open() throws Exception {
		// The game is cached from the stub's game data first, so that the selector, opened only by
		// a game link, can find the game's name and package.
		Game.createOrUpdate(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_game_data.json")))).getJSONObject("game"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayFriendsNetworkSelector.class);
		intent.setData(Uri.parse("heyzap://game/101"));
		intent.putExtra("promoted", false);
		return Robolectric.buildActivity(PlayFriendsNetworkSelector.class, intent).setup().get();
	}

	/** The list row that shows the given name. */
	static View row(PlayFriendsNetworkSelector selector, String name) {
		// Waits for a view showing the name, then climbs parent by parent to the nearest ancestor
		// that holds an R.id.action view. That ancestor is the row whose button and label the
		// tests use.
		View view = Screen.await(selector, name);
		while (view.findViewById(R.id.action) == null) {
			view = (View) view.getParent();
		}
		return view;
	}

	@Test
	public void opensOnThePlayTabAndListsThePlayers() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();

		row(selector, "Bob Gamer");
		assertEquals("play_tab", selector.getTabHost().getCurrentTabTag());
		assertTrue(Screen.texts(selector).containsAll(java.util.Arrays.asList("Friends playing", "Cat Driver", "Request", "Play")));
		// Both the players list and the game data lookup are sent with the game's package.
		assertEquals("com.example.spaceracer", standIn.server.last("/in_game_api/pwf/players").params.get("game_context_package"));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_game_data").params.get("for_game_package"));
	}

	@Test
	public void settingTheInGameNameSendsIt() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();
		// Waits for the label's starting text before checking that the field and the button are
		// hidden.
		StandIn.await(() -> "Set your username".equals(selector.setUsername.getText().toString()));

		// The field and the save button stay hidden until the label is tapped.
		assertFalse(selector.usernameField.isShown() || selector.saveButton.isShown());
		Screen.click(selector, "Set your username");
		selector.usernameField.setText("annracer");
		Screen.click(selector, "Save");

		// The label changing to the saved name marks that the create_game_identity round trip has
		// finished.
		StandIn.await(() -> "annracer".equals(selector.setUsername.getText().toString()));
		ApiServer.Request sent = standIn.server.last("/create_game_identity");
		assertEquals("annracer", sent.params.get("identity"));
		assertEquals("com.example.spaceracer", sent.params.get("game_context_package"));
		assertTrue(selector.getHasGameIdentity());
	}

	@Test
	public void requestingAFriendAsksForTheNameFirstThenAddsThem() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();
		View cat = row(selector, "Cat Driver");

		cat.findViewById(R.id.action).performClick();
		// Requesting without an in-game name first shows the name field; the add_friend request
		// goes out only once a name is saved.
		assertEquals(View.VISIBLE, selector.usernameField.getVisibility());
		// a name of its own: the cached game may still hold the name an earlier test set, and the
		// request waits on a change of name
		selector.usernameField.setText("ann_asks");
		selector.saveButton.performClick();

		StandIn.await(() -> standIn.server.last("/in_game_api/pwf/add_friend") != null);
		ApiServer.Request add = standIn.server.last("/in_game_api/pwf/add_friend");
		assertEquals("cat", add.params.get("other_user"));
		assertEquals("com.example.spaceracer", add.params.get("game_context_package"));
		// The label is read from the row view captured before the click, so it is this friend's
		// row that changed.
		assertEquals("Requested", ((TextView) cat.findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void invitingAFriendSharesTheGame() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();
		row(selector, "Bob Gamer");

		// The second tab, chosen by position, holds the friends to invite. Waiting on the first
		// row beforehand lets the play tab finish loading.
		selector.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		View dan = row(selector, "Dan Pilot");
		dan.findViewById(R.id.action).performClick();

		StandIn.await(() -> standIn.server.last("/share_game") != null);
		assertEquals("dan", standIn.server.last("/share_game").params.get("user"));
		assertEquals("com.example.spaceracer", standIn.server.last("/share_game").params.get("game_context_package"));
		// The friends list request for the invite tab is sent with for_pwf set to true.
		assertEquals("true", standIn.server.last("/in_game_api/pwf/friends").params.get("for_pwf"));
		assertEquals("Invited", ((TextView) dan.findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void aMissingGameOffersTheInstall() throws Exception {
		// installGame is not called here, so the package manager lacks the game and the selector
		// shows the install dialog at once.
		PlayFriendsNetworkSelector selector = open();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Install Space Racer", ((TextView) dialog.findViewById(R.id.ready_message)).getText().toString());
		dialog.findViewById(R.id.launch_button).performClick();

		StandIn.await(() -> standIn.server.last("/register_install_button_clicked") != null);
		assertEquals("com.example.spaceracer", standIn.server.last("/register_install_button_clicked").params.get("packageName"));
		assertEquals("pwf", standIn.server.last("/register_install_button_clicked").params.get("source"));
	}

	@Test
	public void playingWithAFriendLaunchesTheGameUnderTheOverlay() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();
		// A friend row's action button opens a ready dialog that names the friend's in-game name.
		row(selector, "Bob Gamer").findViewById(R.id.action).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.ready_message)).getText().toString().contains("bobracer"));
		Screen.click(dialog, "Launch Game");
		Intent[] launched = new Intent[1];
		// The launch is read from the application's queue, not the selector's; the one-slot array
		// lets the lambda hand the intent out.
		StandIn.await(() -> (launched[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("com.example.spaceracer.Main", launched[0].getComponent().getClassName());

		// What the app's service does when it sees the game come to the front.
		CheckinManager.instance().gameStarted(new Game("com.example.spaceracer"), true);
		// The overlay is a separate window found through Screen.window. The test waits until the
		// window exists and shows the friend's name, which is fetched with the other_user
		// parameter checked below.
		StandIn.await(() -> Screen.window(PersistentPlayOverlay.class) != null && Screen.texts(Screen.window(PersistentPlayOverlay.class)).contains("Bob Gamer"));
		assertEquals("bob", standIn.server.last("/in_game_api/pwf/persistent_play_overlay_info").params.get("other_user"));
	}

	@Test
	public void playLaterClosesThePlayDialog() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();
		row(selector, "Bob Gamer").findViewById(R.id.action).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		Screen.click(dialog, "Play Later");
		// Play Later dismisses the dialog; no request is checked for it.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rejectingAFriendRemovesThem() throws Exception {
		installGame();
		PlayFriendsNetworkSelector selector = open();

		// Screen.click is scoped to the row, so it is this friend's Reject button that is tapped.
		Screen.click(row(selector, "Bob Gamer"), "Reject");
		StandIn.await(() -> standIn.server.last("/in_game_api/pwf/remove_friend") != null);
		assertEquals("bob", standIn.server.last("/in_game_api/pwf/remove_friend").params.get("other_user"));
		assertEquals("com.example.spaceracer", standIn.server.last("/in_game_api/pwf/remove_friend").params.get("game_context_package"));
	}
}
