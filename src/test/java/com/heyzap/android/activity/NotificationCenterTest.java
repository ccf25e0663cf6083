/*
 * Opens the notification center on its inbox destination and checks that the stubbed conversations
 * and a sender's name render and that a conversations request was recorded. It then switches to
 * the notifications list and checks that request's screen parameter. Signing in comes before
 * building the activity, so the center starts signed in.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void listsConversationsAndNotificationsFromTheStandIn() throws Exception {
		standIn.signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationCenter.class).putExtra("destination", "inbox");
		NotificationCenter center = Robolectric.buildActivity(NotificationCenter.class, intent).setup().get();
		Screen.await(center, "Race you tonight?");
		Screen.await(center, "Bob Gamer");
		assertNotNull(standIn.server.last("/get_conversations"));

		// the toggle's label may carry an unread count
		Screen.click(center, Screen.texts(center).stream().filter(t -> t.startsWith("Notifications")).findFirst().get());
		Screen.await(center, "Bob Gamer is now following you");
		assertEquals("1", standIn.server.last("/get_notifications").params.get("notification_screen"));
	}
}
