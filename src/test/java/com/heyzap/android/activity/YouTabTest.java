/*
 * Checks that the hub's profile tab, with no session and a server reporting an unregistered
 * profile, offers Log in and Sign up, each starting its own form for a result.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class YouTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void signedOutTheTabOffersLoginAndSignUp() throws Exception {
		SignedOut.start();
		// without a session the server knows no user either
		standIn.answer("get_initial_data", "{\"status\": 200, \"profile\": {\"registered\": false}}");
		// the first run's sign-in splash was shown before
		CheckinHub.showSplash = false;
		// The tab extra opens the hub directly on the profile tab, so its buttons are on screen
		// for the clicks below.
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", CheckinHub.PROFILE_TAB)).setup().get();

		Screen.click(hub, "Log in");
		IntentForResult login = shadowOf((Activity) hub).getNextStartedActivityForResult();
		assertEquals(LoginForm.class.getName(), login.intent.getComponent().getClassName());

		Screen.click(hub, "Sign up");
		IntentForResult register = shadowOf((Activity) hub).getNextStartedActivityForResult();
		assertEquals(RegisterForm.class.getName(), register.intent.getComponent().getClassName());
		// With a default of true, the check passes only if from_dialog is present and false.
		assertFalse(register.intent.getBooleanExtra("from_dialog", true));
	}
}
