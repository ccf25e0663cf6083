package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.RegisterForm;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.onboarding.AddGamesActivity;
import com.heyzap.android.onboarding.AddUsersActivity;

import org.json.heyzap.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs of sign-in, onboarding and the hub, each shown by its own trigger, and their main buttons. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndHubDialogsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@After
	public void noSignInToken() {
		Facebook.setSignInToken(null);
	}

	private static LoginSignupSplash splash() throws Exception {
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		return Robolectric.buildActivity(LoginSignupSplash.class, new Intent()).setup().get();
	}

	/** The dialog shown last, after checking it shows the text. */
	private static Dialog shown(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(find(dialog.getWindow().getDecorView(), text) != null);
		return dialog;
	}

	/** Clicks the innermost view around the text that listens for clicks. */
	private static void click(View root, String text) {
		View view = find(root, text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void errorDialogTellsOfABlankUsernameAndClosesOnOk() throws Exception {
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		RegisterForm form = Robolectric.buildActivity(RegisterForm.class).setup().get();
		click(form.getHeyzapActionBar(), "Done");

		Dialog dialog = shown("Username cannot be empty");
		click(dialog.getWindow().getDecorView(), "OK");
		assertFalse(dialog.isShowing());
		assertFalse(form.isFinishing());
	}

	@Test
	public void tryFacebookDialogAfterALeftRegisterFormConnects() throws Exception {
		LoginSignupSplash splash = splash();
		splash.findViewById(R.id.register).performClick();
		Intent register = shadowOf(splash).getNextStartedActivity();
		shadowOf(splash).receiveResult(register, Activity.RESULT_CANCELED, null);

		Dialog dialog = shown("We don't like forms either!");
		Facebook.setSignInToken("token-from-test");
		click(dialog.getWindow().getDecorView(), "Connect");
		StandIn.await(() -> standIn.server.last("/facebook_connect") != null);
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
	}

	@Test
	public void tryRegisterDialogAfterAFailedFacebookSignInOpensTheRegisterForm() throws Exception {
		LoginSignupSplash splash = splash();
		splash.onActivityResult(32665, Activity.RESULT_CANCELED, null);

		click(shown("Sign up without Facebook").getWindow().getDecorView(), "Do it!");
		assertEquals(RegisterForm.class.getName(), next(splash));
	}

	@Test
	public void skipAddGamesDialogGoesOnToAddUsers() {
		standIn.signIn();
		AddGamesActivity games = Robolectric.buildActivity(AddGamesActivity.class).setup().get();
		click(games.getWindow().getDecorView(), "Skip");

		click(shown("OK, skip it").getWindow().getDecorView(), "OK, skip it");
		assertEquals(AddUsersActivity.class.getName(), next(games));
		assertTrue(games.isFinishing());
	}

	@Test
	public void skipAddUsersDialogGoesOnToThePlayTab() {
		standIn.signIn();
		LoginSignupSplash.gotoPlayTab = true;
		AddUsersActivity users = Robolectric.buildActivity(AddUsersActivity.class).setup().get();
		click(users.getWindow().getDecorView(), "Skip");

		click(shown("OK, skip it").getWindow().getDecorView(), "OK, skip it");
		Intent hub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CheckinHub.class.getName(), hub.getComponent().getClassName());
		assertTrue(users.isFinishing());
	}
}
