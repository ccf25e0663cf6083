/*
 * Tests a conversation opened from its row in the NotificationCenter inbox. Messages load for the
 * other user and conversation id, and a typed message is sent and shown. Clear Conversation posts
 * and then reloads, and Block from the menu closes the screen. conversation() repeats the inbox
 * steps that the first test does inline and waits for the first message so the screen is loaded.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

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
		// Clicking the message preview starts Messages, and the recorded intent is used to build
		// that screen.
		Intent conversation = shadowOf(center).getNextStartedActivity();

		Messages messages = Robolectric.buildActivity(Messages.class, conversation).setup().get();
		Screen.await(messages, "Conversation with Bob Gamer");
		Screen.await(messages, "Race you tonight?");
		assertEquals("bob", standIn.server.last("/get_messages").params.get("other_user"));
		// The other user and the conversation id reach Messages through the intent from the inbox
		// row and are sent with /get_messages.
		assertEquals("c1", standIn.server.last("/get_messages").params.get("conversation_id"));

		// The test sets textField directly before pressing Post.
		messages.textField.setText("See you at eight");
		Screen.click(messages, "Post");
		// The new text on screen and the /send_message request are awaited separately, so neither
		// is assumed to come first.
		Screen.await(messages, "See you at eight");
		StandIn.await(() -> standIn.server.last("/send_message") != null);
		ApiServer.Request sent = standIn.server.last("/send_message");
		assertEquals("POST", sent.method);
		assertEquals("See you at eight", sent.params.get("message"));
		assertEquals("bob", sent.params.get("other_user"));
		assertEquals("c1", sent.params.get("conversation_id"));
	}

	/** The conversation with Bob, opened from its row in the inbox. */
	private Messages conversation() {
		standIn.signIn();
		Intent inbox = new Intent(RuntimeEnvironment.getApplication(), NotificationCenter.class).putExtra("destination", "inbox");
		NotificationCenter center = Robolectric.buildActivity(NotificationCenter.class, inbox).setup().get();
		Screen.click(center, "Race you tonight?");
		Messages messages = Robolectric.buildActivity(Messages.class, shadowOf(center).getNextStartedActivity()).setup().get();
		Screen.await(messages, "Race you tonight?");
		return messages;
	}

	@Test
	public void clearConversationFromTheMenuSendsClearConversationAndReloads() {
		Messages messages = conversation();
		assertEquals("Clear Conversation", menu(messages).findItem(Messages.MENU_CLEAR).getTitle().toString());
		// The first load is kept so that a reload can be recognised as a different /get_messages
		// request object.
		ApiServer.Request firstLoad = standIn.server.last("/get_messages");

		shadowOf(messages).clickMenuItem(Messages.MENU_CLEAR);
		// The wait ends only when the clear has been posted and the messages have been fetched
		// again.
		StandIn.await(() -> standIn.server.last("/clear_conversation") != null && standIn.server.last("/get_messages") != firstLoad);
		assertEquals("POST", standIn.server.last("/clear_conversation").method);
		assertEquals("bob", standIn.server.last("/clear_conversation").params.get("other_user"));
	}

	@Test
	public void blockFromTheMenuSendsBlockAndClosesTheConversation() {
		Messages messages = conversation();
		// Blocking uses the MENU_UNFOLLOW id from HeyzapActivity; on this screen the item is
		// titled for blocking.
		assertEquals("Block this person", menu(messages).findItem(HeyzapActivity.MENU_UNFOLLOW).getTitle().toString());

		shadowOf(messages).clickMenuItem(HeyzapActivity.MENU_UNFOLLOW);
		// Choosing the menu item opens a confirmation dialog; pressing Block there sends /block
		// and finishes the conversation.
		Screen.click(ShadowDialog.getLatestDialog(), "Block");
		StandIn.await(() -> messages.isFinishing());
		assertEquals("bob", standIn.server.last("/block").params.get("for_username"));
	}

	/**
	 * Lets the activity fill a detached RoboMenu, so item titles can be read without an options
	 * menu being shown.
	 */
	private static Menu menu(HeyzapActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
