/*
 * Sends an install-referrer broadcast whose referrer string names a game, an image flag and a
 * message. It checks three effects: the whole string is sent to /register_install, it is saved as
 * the current user's referrer, and a CheckinForm is started for that game with the message.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.heyzap.android.StandIn;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.model.CurrentUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void referrerIsRegisteredAndAScreenshotCheckinOpensTheForm() {
		Application app = RuntimeEnvironment.getApplication();
		String referrer = "game_package=com.example.spaceracer&has_image=1&message=Look";

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// The request and the stored referrer both happen off the test thread, so the test waits
		// for both before it checks the started activity.
		StandIn.await(() -> standIn.server.last("/register_install") != null && referrer.equals(CurrentUser.getReferrer()));

		assertEquals(referrer, standIn.server.last("/register_install").params.get("referrer"));
		Intent form = shadowOf(app).getNextStartedActivity();
		assertEquals(CheckinForm.class.getName(), form.getComponent().getClassName());
		assertEquals("com.example.spaceracer", form.getStringExtra("packageName"));
		assertEquals("Look", form.getStringExtra("message"));
	}
}
