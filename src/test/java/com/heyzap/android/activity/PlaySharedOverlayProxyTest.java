/*
 * Checks that signing in from the shared-play overlay leads on to the comment screen. Signed out,
 * the overlay's comment button starts a proxy, and the proxy asks the sign-in splash for a result.
 * An OK result makes the proxy start the comment screen with the same game and then finish.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.PlaySharedOverlay;
import com.heyzap.android.model.Game;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlaySharedOverlayProxyTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void signingInFromTheOverlayGoesOnToTheComment() throws Exception {
		// Must come first, so that the overlay is built signed out and its button leads to the
		// proxy.
		SignedOut.start();
		Application app = RuntimeEnvironment.getApplication();
		// signed out, the overlay's "Log in" button starts the proxy around the sign-in splash
		new PlaySharedOverlay(app, new Game("com.example.spaceracer"), false).findViewById(R.id.comment).performClick();
		Intent proxyIntent = shadowOf(app).getNextStartedActivity();
		PlaySharedOverlayProxy proxy = Robolectric.buildActivity(PlaySharedOverlayProxy.class, proxyIntent).setup().get();

		ShadowActivity.IntentForResult splash = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(LoginSignupSplash.class.getName(), splash.intent.getComponent().getClassName());
		// An OK code with no data stands for a completed sign-in.
		shadowOf(proxy).receiveResult(splash.intent, Activity.RESULT_OK, null);

		Intent following = shadowOf(proxy).getNextStartedActivity();
		assertEquals(PlaySharedOverlayComment.class.getName(), following.getComponent().getClassName());
		// The game survives both hops as a parcelable extra.
		assertEquals("com.example.spaceracer", ((Game) following.getParcelableExtra("game")).getPackageName());
		assertTrue(proxy.isFinishing());
	}
}
