/*
 * Drives the messaging inbox under Robolectric against the StandIn rule's stub server. It signs
 * in, waits for the title and a stubbed conversation to render, checks that the conversations
 * request named the signed-in user, then taps Compose.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingInboxTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theInboxListsConversationsAndComposeOpensThePicker() throws Exception {
		standIn.signIn();
		MessagingInbox inbox = Robolectric.buildActivity(MessagingInbox.class).setup().get();
		Screen.await(inbox, "Inbox");
		Screen.await(inbox, "Race you tonight?");
		assertEquals("ann", standIn.server.last("/get_conversations").params.get("for_username"));
		Screen.click(inbox, "Compose");
		// Only the intent that Compose started is read; the picker screen itself is never built.
		assertEquals(ComposeUserFeed.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}
}
