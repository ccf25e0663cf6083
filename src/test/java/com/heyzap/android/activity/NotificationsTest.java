/*
 * Starts the notifications list signed in and waits until a stubbed follow notification renders.
 * It then checks that the recorded request carried notification_screen set to one.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theListShowsTheNotificationsFromTheStandIn() throws Exception {
		standIn.signIn();
		Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();
		Screen.await(screen, "Bob Gamer is now following you");
		// Request params are held as strings, so the flag is compared as the text "1".
		assertEquals("1", standIn.server.last("/get_notifications").params.get("notification_screen"));
	}
}
