package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aMessageTypedInAConversationIsSentAndShown() throws Exception {
		standIn.signIn();
		Intent inbox = new Intent(RuntimeEnvironment.getApplication(), NotificationCenter.class).putExtra("destination", "inbox");
		NotificationCenter center = Robolectric.buildActivity(NotificationCenter.class, inbox).setup().get();
		Screen.click(center, "Race you tonight?");
		Intent conversation = shadowOf(center).getNextStartedActivity();

		Messages messages = Robolectric.buildActivity(Messages.class, conversation).setup().get();
		Screen.await(messages, "Conversation with Bob Gamer");
		Screen.await(messages, "Race you tonight?");
		assertEquals("bob", standIn.server.last("/get_messages").params.get("other_user"));

		messages.textField.setText("See you at eight");
		Screen.click(messages, "Post");
		Screen.await(messages, "See you at eight");
		StandIn.await(() -> standIn.server.last("/send_message") != null);
		ApiServer.Request sent = standIn.server.last("/send_message");
		assertEquals("POST", sent.method);
		assertEquals("See you at eight", sent.params.get("message"));
		assertEquals("bob", sent.params.get("other_user"));
	}
}
