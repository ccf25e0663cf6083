/*
 * Checks Facebook sign-in from the first-run splash. With a token preset through
 * Facebook.setSignInToken, the register button posts that token to /facebook_connect. The user is
 * then marked as connected, CheckinHub is started and the splash finishes. The button's click
 * listener is awaited before the click, because it is not assumed to be attached right after
 * setup.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.android.Facebook;
import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.stub.ApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSignupSplashTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void loggedOut() throws Exception {
		SignedOut.start();
	}

	@Test
	public void facebookSignInWithATokenConnectsAndReturnsToTheHub() {
		Intent intent = new Intent().putExtra("new_user", true).putExtra("goto_play_tab", true)
				.putExtra("from_initial_load", true);
		LoginSignupSplash splash = Robolectric.buildActivity(LoginSignupSplash.class, intent).setup().get();
		StandIn.await(() -> splash.findViewById(R.id.facebookRegisterButton).hasOnClickListeners());

		// The token has to be set before the click; it is the value that shows up as accessToken
		// in the request.
		Facebook.setSignInToken("token-from-test");
		splash.findViewById(R.id.facebookRegisterButton).performClick();
		// The splash finishing marks the end of the connect flow, so the request and user state
		// are checked only after it.
		StandIn.await(() -> splash.isFinishing());

		ApiServer.Request request = standIn.server.last("/facebook_connect");
		assertEquals("POST", request.method);
		assertEquals("token-from-test", request.params.get("accessToken"));
		assertTrue(CurrentUser.get().isFacebookConnected());
		assertEquals(CheckinHub.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
