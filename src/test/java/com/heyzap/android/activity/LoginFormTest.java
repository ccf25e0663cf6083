/*
 * Tests sign-in that starts from the first-run splash. The login form posts the credentials to
 * /login and updates CurrentUser; once its result reaches the splash, the splash starts CheckinHub
 * and finishes. It also checks that an empty password is refused without a request, and that a
 * registration started from Sign Up ends the login with LOGIN_SUCCESS. The activities are chained
 * by hand: each started intent is read from a shadow and built with Robolectric, and each result
 * is fed back with receiveResult.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void loggedOut() throws Exception {
		SignedOut.start();
	}

	@After
	public void signedOutAgain() throws Exception {
		// CurrentUser outlives the test; a later test that takes the app as signed out finds it so
		SignedOut.start();
	}

	/** The splash as CheckinHub opens it on a first run. */
	private LoginSignupSplash firstRunSplash() {
		Intent intent = new Intent().putExtra("new_user", true).putExtra("goto_play_tab", true)
				.putExtra("from_initial_load", true);
		return Robolectric.buildActivity(LoginSignupSplash.class, intent).setup().get();
	}

	private LoginForm loginFormFrom(LoginSignupSplash splash) {
		// The splash's login button must start LoginForm; the class is asserted before the form is
		// built, so a wrong screen fails here.
		splash.findViewById(R.id.login).performClick();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginForm.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(LoginForm.class, started).setup().get();
	}

	private static void type(LoginForm form, int field, String text) {
		((HeyzapEditText) form.findViewById(field)).setText(text);
	}

	@Test
	public void goodCredentialsSignInAndReturnToTheHub() {
		LoginSignupSplash splash = firstRunSplash();
		LoginForm form = loginFormFrom(splash);
		type(form, R.id.usernameOrEmail, "ann");
		type(form, R.id.password, "secret");
		form.findViewById(R.id.login).performClick();
		// The form finishing is the sign that the login request has been answered.
		StandIn.await(() -> form.isFinishing());

		ApiServer.Request request = standIn.server.last("/login");
		assertEquals("POST", request.method);
		assertEquals("ann", request.params.get("username_or_email"));
		assertEquals("secret", request.params.get("password"));
		assertTrue(CurrentUser.isRegistered());
		assertEquals("ann", CurrentUser.get().getUsername());

		// Starting the form also recorded a request for a result; that same intent is used to
		// deliver the form's result code back to the splash.
		ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
		// Only the result code is delivered; the data intent is null.
		shadowOf(splash).receiveResult(login.intent, shadowOf(form).getResultCode(), null);
		assertEquals(CheckinHub.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void anEmptyPasswordIsRefusedWithoutARequest() {
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		type(form, R.id.usernameOrEmail, "ann");
		form.findViewById(R.id.login).performClick();

		// The refusal appears as the title bar text, and the form stays open.
		assertEquals("Password cannot be empty.", ((TextView) form.findViewById(R.id.titlebar_text)).getText().toString());
		// last() returns null when no request to that path has been recorded.
		assertNull(standIn.server.last("/login"));
		assertTrue(!form.isFinishing());
	}

	@Test
	public void signUpOpensTheRegisterFormAndARegistrationEndsTheLogin() {
		LoginForm form = loginFormFrom(firstRunSplash());
		Screen.find(form.getHeyzapActionBar(), "Sign Up").performClick();
		// Sign Up in the action bar starts RegisterForm for a result.
		ShadowActivity.IntentForResult signUp = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(RegisterForm.class.getName(), signUp.intent.getComponent().getClassName());

		RegisterForm register = Robolectric.buildActivity(RegisterForm.class, signUp.intent).setup().get();
		((HeyzapEditText) register.findViewById(R.id.username)).setText("newbie");
		((HeyzapEditText) register.findViewById(R.id.email)).setText("newbie@example.com");
		((HeyzapEditText) register.findViewById(R.id.age)).setText("21");
		((HeyzapEditText) register.findViewById(R.id.password)).setText("secret");
		Screen.find(register.getHeyzapActionBar(), "Done").performClick();
		StandIn.await(() -> register.isFinishing());

		// Once the registration's result is delivered, the login form finishes with LOGIN_SUCCESS,
		// so a new account counts as a completed login.
		shadowOf(form).receiveResult(signUp.intent, shadowOf(register).getResultCode(), null);
		assertTrue(form.isFinishing());
		assertEquals(LoginForm.LOGIN_SUCCESS, shadowOf(form).getResultCode());
	}
}
