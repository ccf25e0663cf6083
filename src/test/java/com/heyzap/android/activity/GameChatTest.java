/*
 * Runs GameChat against a local ChatServer on the port given by R.integer.chat_port. The page's
 * object listener is set first; the test then waits for the initial room data, checks that a typed
 * message reaches the server, and checks that a message pushed by the server comes back into the
 * WebView as a javascript: call. The second test checks that a message typed while signed out
 * survives the trip through LoginSignupSplash.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.WebFeedView2;
import com.heyzap.stub.ChatServer;

import org.json.heyzap.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameChatTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Each test starts its own instance on the configured port, and stopChat stops it after the
	 * test so the next test can bind the same port.
	 */
	private ChatServer chat;

	@After
	public void stopChat() {
		chat.stop();
	}

	@Test
	public void messageReachesTheChatServerAndOneFromItIsShown() throws Exception {
		chat = new ChatServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.chat_port));
		chat.start();
		// The profile is marked registered; the second test sets registered to false so that Send
		// takes the sign-in path instead.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"username\": \"ann\", \"display_name\": \"Ann Player\", \"picture\": \"\", \"registered\": true, \"facebook_connected\": false, \"twitter_connected\": false}}"));

		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		GameChat activity = Robolectric.buildActivity(GameChat.class, new Intent().putExtra("game", game)).setup().get();
		WebFeedView2 page = (WebFeedView2) ((ViewGroup) activity.findViewById(R.id.chat_view)).getChildAt(0);
		page.getJSInterface().setObjectListener("onObject"); // what the page's script does once loaded
		// The initial_data message must name room game-101, where 101 is the game's
		// logical_package.
		StandIn.await(() -> chat.received().stream().anyMatch(m -> m.contains("initial_data") && m.contains("game-101")));

		HeyzapEditText box = (HeyzapEditText) activity.findViewById(R.id.message);
		box.setText("gg all");
		sendButton(box).performClick();
		StandIn.await(() -> chat.received().stream().anyMatch(m -> m.contains("\"message\"") && m.contains("gg all")));

		// A talk message for room game-101, pushed on the messages channel, must reach the page as
		// a javascript: URL. That URL calls Android.receive with the listener name set earlier.
		chat.send("messages", "{\"messages\": [{\"type\": \"talk\", \"body\": \"welcome ann\", \"room\": \"game-101\"}]}");
		StandIn.await(() -> String.valueOf(shadowOf(page.getWebView()).getLastLoadedUrl()).contains("welcome ann"));
		assertTrue(shadowOf(page.getWebView()).getLastLoadedUrl().startsWith("javascript:Android.receive(\"onObject\""));
	}

	@Test
	public void messageTypedBeforeSigningInIsStillThereAfter() throws Exception {
		chat = new ChatServer(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.chat_port));
		chat.start();
		// An unregistered profile makes Send open LoginSignupSplash instead of sending the
		// message.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		ActivityController<GameChat> controller = Robolectric.buildActivity(GameChat.class, new Intent().putExtra("game", game)).setup();
		HeyzapEditText box = (HeyzapEditText) controller.get().findViewById(R.id.message);
		box.setText("gg all");
		sendButton(box).performClick();
		assertEquals(LoginSignupSplash.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		standIn.signIn();
		controller.pause().resume(); // back from signing in
		// After sign-in, the resumed activity starts GameChat again. Building a new activity from
		// that intent checks that the draft reaches the restarted screen.
		Intent restarted = shadowOf(controller.get()).getNextStartedActivity();
		GameChat again = Robolectric.buildActivity(GameChat.class, restarted).setup().get();
		assertEquals("gg all", ((HeyzapEditText) again.findViewById(R.id.message)).getText().toString());
	}

	/**
	 * Searches depth first for the first Button whose label is exactly Send, and returns null if
	 * there is none. Callers pass the HeyzapEditText, so the button is expected inside it.
	 */
	private static Button sendButton(View view) {
		if (view instanceof Button && ((Button) view).getText().toString().equals("Send")) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = sendButton(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
