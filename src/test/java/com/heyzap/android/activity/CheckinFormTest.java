/*
 * Exercises the check-in form in the ways it is opened: from a game with fromSDK and fromDetails
 * flags, and by package name for a game's shared screenshot. The helpers tie the tests together:
 * checkIn builds a form, presses check-in, waits for a new CheckinCompleteDialog to be showing and
 * for the form to relaunch the game, then clears the recorded started activities. After that, the
 * caller's next read sees only what the dialog's buttons start. Canned check-in answers given
 * through standIn.answer decide which dialog variant appears.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckinFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void checkInPostsTheMessageAndShowsTheCompleteDialog() throws Exception {
		standIn.signIn();
		// As Game.launchCheckinForm(activity, false, false) starts it.
		Intent intent = new Intent().putExtra("game", new Game("com.example.spaceracer"))
				.putExtra("fromSDK", false).putExtra("fromDetails", false);
		CheckinForm form = Robolectric.buildActivity(CheckinForm.class, intent).setup().get();

		((EditText) form.findViewById(R.id.checkin_message)).setText("Top score!");
		// The request sent carries the typed message, the manual check-in type and the game's
		// package as the context package.
		form.findViewById(R.id.play_and_checkin).performClick();
		// The dialog appears only after the server answers, so the test polls instead of reading
		// it right after the click.
		StandIn.await(() -> completeDialog() != null);

		ApiServer.Request checkin = standIn.server.last("/checkin");
		assertEquals("Top score!", checkin.params.get("message"));
		assertEquals("manual", checkin.params.get("checkin_type"));
		assertEquals("com.example.spaceracer", checkin.params.get("game_context_package"));
		Dialog dialog = completeDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Check-in Complete!", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theCompleteDialogLeadsToBadgesTheBossTurfTheGameAndPlayFriends() throws Exception {
		standIn.signIn();
		// checkIn and awaitGameLaunched both wait for the game's Main activity to start, so the
		// game is installed first through PlayFriendsNetworkSelectorTest's helper.
		PlayFriendsNetworkSelectorTest.installGame();
		// a plain check-in: back to the game, or on to play with friends
		Dialog plain = checkIn(false);
		Screen.click(plain, "Play Friends");
		// checkIn cleared the activities started before it returned, so the next one here is the
		// one Play Friends started.
		Intent friends = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), friends.getComponent().getClassName());
		assertEquals("com.example.spaceracer", ((Game) friends.getParcelableExtra("game")).getPackageName());
		// Each call builds a new form and a new dialog; the one used for Play Friends is not
		// reused.
		Dialog back = checkIn(false);
		Screen.click(back, "Return to Game");
		awaitGameLaunched();
		// Returning to the game also dismisses the dialog.
		assertFalse(back.isShowing());

		// from the game page it shows only rewards: a badge, or else the new boss
		standIn.answer("checkin", "{\"status\": 200, \"mayorship\": {\"new_mayor\": true}, \"new_badges\": "
				+ "[{\"name\": \"Regular\", \"icon_url\": \"\", \"complete_message\": \"You checked in five times.\"}]}");
		// With fromDetails true and an answer naming both a new badge and a new boss, the dialog
		// is titled for the badge, so a badge takes precedence over the boss.
		Dialog badge = checkIn(true);
		assertEquals("Badge Unlocked!", ((TextView) badge.findViewById(R.id.title)).getText().toString());
		Screen.click(badge, "View Badges");
		Intent badges = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Badges.class.getName(), badges.getComponent().getClassName());
		// The badges screen is opened for the signed-in user, whose username the sign-in gave.
		assertEquals("ann", ((User) badges.getParcelableExtra("user")).getUsername());

		standIn.answer("checkin", "{\"status\": 200, \"mayorship\": {\"new_mayor\": true}, \"new_badges\": []}");
		// With no new badges, the same boss flag now brings up the boss message naming the game.
		Dialog boss = checkIn(true);
		assertTrue(Screen.texts(boss).contains("You are now the boss of Space Racer!"));
		Screen.click(boss, "Explore");
		Intent turf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Explore's intent opens a feed of the user's turf, which requests games with the
		// mayorships stream type for the signed-in username.
		BasicFeed feed = Robolectric.buildActivity(BasicFeed.class, turf).setup().get();
		Screen.await(feed, "Block Drop");
		ApiServer.Request games = standIn.server.last("/get_games");
		assertEquals("mayorships", games.params.get("stream_type"));
		assertEquals("ann", games.params.get("for_username"));
	}

	@Test
	public void theScreenshotOpensFullSizeAndExploreOpensTheHub() throws Exception {
		standIn.signIn();
		// the game that shared the screenshot, installed, with it in its files
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.spaceracer";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.dataDir = Files.createTempDirectory("spaceracer").toString();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		File shot = new File(game.applicationInfo.dataDir, "files/hzSdkImage.png");
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// as ReferrerReceiver starts it for a game's shared screenshot
		Intent intent = new Intent().putExtra("packageName", "com.example.spaceracer").putExtra("fromSDK", true)
				.putExtra("fromInstall", true).putExtra("hasImage", true);
		CheckinForm form = Robolectric.buildActivity(CheckinForm.class, intent).setup().get();

		FrameLayout frame = (FrameLayout) form.findViewById(R.id.main_frame);
		// Tapping the thumbnail puts a single ImageView into the main frame, and its non-zero
		// height shows the frame was laid out with it, not merely given a child.
		form.findViewById(R.id.game_image).performClick();
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof ImageView);
		assertTrue(Screen.find(form, R.id.main_frame).getHeight() > 0);

		// Explore starts the hub for the same package name and finishes the form.
		Screen.click(form, "Explore");
		Intent hub = shadowOf(form).getNextStartedActivity();
		assertEquals(CheckinHub.class.getName(), hub.getComponent().getClassName());
		assertEquals("com.example.spaceracer", hub.getStringExtra("packageName"));
		assertTrue(form.isFinishing());
	}

	/** Checks in from a form opened as Game.launchCheckinForm opens it, and gives the dialog shown. */
	private static Dialog checkIn(boolean fromDetails) {
		Intent intent = new Intent().putExtra("game", new Game("com.example.spaceracer"))
				.putExtra("fromSDK", false).putExtra("fromDetails", fromDetails);
		CheckinForm form = Robolectric.buildActivity(CheckinForm.class, intent).setup().get();
		// Dialogs from earlier check-ins in the same test stay in the shown list, so the one
		// present now is remembered and the wait needs a different, newer one.
		Dialog before = completeDialog();
		form.findViewById(R.id.play_and_checkin).performClick();
		// The new dialog must also be showing; the shown list keeps dialogs after they are
		// dismissed.
		StandIn.await(() -> completeDialog() != before && completeDialog().isShowing());
		// the form itself resumes the game
		awaitGameLaunched();
		// Clearing here drops anything else the check-in started, so the caller's next started
		// activity is one a dialog button started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return completeDialog();
	}

	private static void awaitGameLaunched() {
		// Each poll pops one started activity and discards it unless it targets the game's Main
		// class, so intents recorded before the launch are used up on the way.
		StandIn.await(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && next.getComponent() != null && "com.example.spaceracer.Main".equals(next.getComponent().getClassName());
		});
	}

	/** The latest complete dialog shown. */
	private static Dialog completeDialog() {
		// getShownDialogs lists dialogs in the order they were shown, so keeping the last match
		// gives the newest complete dialog; it is null when none has been shown.
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof CheckinCompleteDialog) {
				found = dialog;
			}
		}
		return found;
	}
}
