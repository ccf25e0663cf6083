/*
 * Reaches each dialog of sign-in, onboarding and the hub through its trigger, then presses its
 * button and checks the screen started, the request sent or the dialog gone. splash marks the user
 * as unregistered and opens the sign-in splash. shown checks that the latest dialog is up and
 * already holds the text, without waiting. click climbs from the text to the nearest view with a
 * click listener. Started screens are read with next, or searched for with viewing when other
 * intents may come first.
 */
package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.facebook.android.Facebook;
import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.PlayFriendsNetworkSelectorTest;
import com.heyzap.android.activity.RegisterForm;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.onboarding.AddGamesActivity;
import com.heyzap.android.onboarding.AddUsersActivity;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;


import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs of sign-in, onboarding and the hub, each shown by its own trigger, and their main buttons. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndHubDialogsTest {
	@Rule
	public StandIn standIn = new StandIn();

	private static LoginSignupSplash splash() throws Exception {
		// Setting the profile to registered false makes the splash open for a signed-out user.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		return Robolectric.buildActivity(LoginSignupSplash.class, new Intent()).setup().get();
	}

	/** The dialog shown last, after checking it shows the text. */
	private static Dialog shown(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The text is checked at once rather than awaited, so the dialog must already hold it when
		// this runs.
		assertTrue(Screen.find(dialog.getWindow().getDecorView(), text) != null);
		return dialog;
	}

	/** Clicks the innermost view around the text that listens for clicks. */
	private static void click(View root, String text) {
		View view = Screen.find(root, text);
		// The text usually sits in a plain view inside the clickable one, so climbing the parents
		// reaches the button that handles the click.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}


	/** The first screen started from the activity that views the given address. */
	private static Intent viewing(Activity activity, String address) {
		// Drains started intents in order until one views the address; intents passed over are
		// gone for later reads, and an empty queue ends the loop with an AssertionError.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString().contains(address)) {
				return intent;
			}
		}
		throw new AssertionError("nothing viewed " + address);
	}

	private static String next(Activity activity) {
		// Only the next started intent is read, so the expected screen must be the first one
		// started since the last read.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void errorDialogTellsOfABlankUsernameAndClosesOnOk() throws Exception {
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		RegisterForm form = Robolectric.buildActivity(RegisterForm.class).setup().get();
		// Pressing Done in the action bar with no username typed triggers the error.
		click(form.getHeyzapActionBar(), "Done");

		Dialog dialog = shown("Username cannot be empty");
		click(dialog.getWindow().getDecorView(), "OK");
		assertFalse(dialog.isShowing());
		// OK closes only the dialog; the form stays open.
		assertFalse(form.isFinishing());
	}

	@Test
	public void tryFacebookDialogAfterALeftRegisterFormConnects() throws Exception {
		LoginSignupSplash splash = splash();
		splash.findViewById(R.id.register).performClick();
		Intent register = shadowOf(splash).getNextStartedActivity();
		// Returning a cancelled result from the register form is what brings up the try-Facebook
		// dialog.
		shadowOf(splash).receiveResult(register, Activity.RESULT_CANCELED, null);

		Dialog dialog = shown("We don't like forms either!");
		// The token is set before Connect is clicked, so the connect request carries it as
		// accessToken.
		Facebook.setSignInToken("token-from-test");
		click(dialog.getWindow().getDecorView(), "Connect");
		StandIn.await(() -> standIn.server.last("/facebook_connect") != null);
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
	}

	@Test
	public void tryRegisterDialogAfterAFailedFacebookSignInOpensTheRegisterForm() throws Exception {
		LoginSignupSplash splash = splash();
		// A cancelled result for this request code, delivered straight to onActivityResult, brings
		// up the try-register dialog.
		splash.onActivityResult(32665, Activity.RESULT_CANCELED, null);

		click(shown("Sign up without Facebook").getWindow().getDecorView(), "Do it!");
		assertEquals(RegisterForm.class.getName(), next(splash));
	}

	@Test
	public void skipAddGamesDialogGoesOnToAddUsers() {
		standIn.signIn();
		AddGamesActivity games = Robolectric.buildActivity(AddGamesActivity.class).setup().get();
		click(games.getWindow().getDecorView(), "Skip");

		// Skip only asks first; the screen moves on only when the dialog's "OK, skip it" is
		// pressed.
		click(shown("OK, skip it").getWindow().getDecorView(), "OK, skip it");
		assertEquals(AddUsersActivity.class.getName(), next(games));
		assertTrue(games.isFinishing());
	}

	@Test
	public void skipAddUsersDialogGoesOnToThePlayTab() {
		standIn.signIn();
		// With gotoPlayTab set, skipping leads to the hub, whose intent is read from the
		// application's shadow.
		LoginSignupSplash.gotoPlayTab = true;
		AddUsersActivity users = Robolectric.buildActivity(AddUsersActivity.class).setup().get();
		click(users.getWindow().getDecorView(), "Skip");

		click(shown("OK, skip it").getWindow().getDecorView(), "OK, skip it");
		Intent hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CheckinHub.class.getName(), hub.getComponent().getClassName());
		assertTrue(users.isFinishing());
	}

	@Test
	public void rateDialogOfAHappyUserOpensTheStorePage() throws Exception {
		standIn.signIn();
		ActivityController<CheckinHub> controller = Robolectric.buildActivity(CheckinHub.class).setup();
		// The user's twentieth check-in: the hub queues the dialog when it comes back, and its tab
		// shows the queue when it comes back again.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"username\": \"ann\", \"display_name\": \"Ann Player\", \"picture\": \"\","
				+ " \"registered\": true, \"facebook_connected\": false, \"twitter_connected\": false, \"checkins\": 20}}"));
		controller.pause().resume();
		controller.pause().resume();

		click(shown("Add a Rating").getWindow().getDecorView(), "Add a Rating");
		// The store address must contain the app's own package.
		viewing(controller.get(), "com.heyzap.android");
	}

	@Test
	public void updateVersionDialogForANewerVersionOpensTheStorePage() throws Exception {
		// The version code in the latest_version reply counts as newer, so the hub shows the
		// update dialog.
		standIn.answer("latest_version", "{\"status\": 200, \"version_code\": 3014001}");
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class).setup().get();
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);

		click(shown("Update Now").getWindow().getDecorView(), "Update Now");
		viewing(hub, "com.heyzap.android");
	}

	@Test
	public void upgradeNoticeShowsOnASignedInStartAfterAnUpdate() {
		// the notice was last seen for the build before, and this is the app's first screen since
		Utils.getPreferences().edit().putInt("seen_upgrade_dialog_for_version", 340).commit();
		Analytics.isFirstTimeUser = true;
		standIn.signIn();
		Robolectric.buildActivity(CheckinHub.class).setup();
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);

		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(Screen.texts(notice.getWindow().getDecorView()).toString().contains("We've improved the stream!"));
		click(notice.getWindow().getDecorView(), "OK");
		assertFalse(notice.isShowing());
	}

	@Test
	public void facebookReauthDialogSignsInToFacebookAgain() throws Exception {
		standIn.signIn();
		// The facebook_auth_message in the initial data becomes the text of the reauth dialog.
		standIn.answer("get_initial_data", "{\"status\": 200, \"profile\": {\"username\": \"ann\", \"registered\": true},"
				+ " \"facebook_auth_message\": \"Log in with Facebook again\"}");
		Robolectric.buildActivity(CheckinHub.class).setup();
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof FacebookReauthDialog);

		// The token is set before Login is clicked, so the connect request carries it.
		Facebook.setSignInToken("token-from-test");
		click(shown("Log in with Facebook again").getWindow().getDecorView(), "Login");
		StandIn.await(() -> standIn.server.last("/facebook_connect") != null);
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
	}

	@Test
	public void playTabSpotlightAfterRegistrationGoesAwayOnATouch() {
		standIn.signIn();
		PlayFriendsNetworkSelectorTest.installGame();
		// Registers the installed game with the app before the hub opens on the play tab.
		com.heyzap.android.model.Package.gameAdded("com.example.spaceracer", false);
		// The play tab together with the user_registration source is what brings up the spotlight.
		Intent intent = new Intent().putExtra("tab", CheckinHub.PLAY_TAB).putExtra("source", "user_registration");
		Robolectric.buildActivity(CheckinHub.class, intent).setup();
		// The spotlight is a view added to the window manager, not a Dialog, so it is searched for
		// among the window views; the one-element array lets the lambda hand it out.
		PlayTabSpotlightDialog[] spotlight = new PlayTabSpotlightDialog[1];
		StandIn.await(() -> {
			for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
				if (view instanceof PlayTabSpotlightDialog) {
					spotlight[0] = (PlayTabSpotlightDialog) view;
				}
			}
			return spotlight[0] != null;
		});

		assertTrue(Screen.find(spotlight[0], "Get Started") != null);
		// A down touch at (10, 10) dismisses it, and idling the looper lets the removal run before
		// the check.
		spotlight[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(spotlight[0]));
	}
}
