/*
 * Covers a user's profile screen in two tests. The first builds bob from JSON, opens UserDetails
 * with him, waits for a stream entry, and checks both his name and the for_username of the stream
 * request. The second signs in, sets the follow answer, and opens a bob who follows the signed-in
 * user but is not followed back. It taps Follow and checks the request, then taps Send Message and
 * expects Messages to start with bob as otherUser.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.User;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheUserAndTheirStream() throws Exception {
		// No sign-in is done here, so the profile and its stream load without a signed-in user.
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetails.class).putExtra("user", bob);
		UserDetails screen = Robolectric.buildActivity(UserDetails.class, intent).setup().get();
		StandIn.await(() -> Screen.texts(screen).contains("Beat level 3!"));
		assertTrue(Screen.texts(screen).contains("Bob Gamer"));
		assertEquals("bob", standIn.server.last("/get_stream_for_user").params.get("for_username"));
	}

	@Test
	public void followingAFollowerThenOffersAMessageToThem() throws Exception {
		standIn.signIn();
		standIn.answer("follow", "{\"status\": 200}");
		// is_follower true with is_following false is the case under test: bob already follows, so
		// following him back makes the follow mutual.
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\",\"is_follower\":true,\"is_following\":false}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetails.class).putExtra("user", bob);
		UserDetails screen = Robolectric.buildActivity(UserDetails.class, intent).setup().get();
		Screen.click(screen, "Follow");
		// The follow request is sent after the click, so the test waits until it has been recorded
		// before reading its parameters.
		StandIn.await(() -> standIn.server.last("/follow") != null);
		assertEquals("bob", standIn.server.last("/follow").params.get("to_follow_username"));

		// Send Message is tapped only after the follow request has been seen, so the button is
		// checked in the state that follows the follow.
		Screen.click(screen, "Send Message");
		Intent messages = shadowOf(screen).getNextStartedActivity();
		assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
		assertEquals("bob", ((User) messages.getParcelableExtra("otherUser")).getUsername());
	}
}
