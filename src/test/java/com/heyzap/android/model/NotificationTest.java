/*
 * Checks what Notification.startAction opens for each action_uri. The first test reads the intent
 * it starts: a user link carries a User extra, and a new-followers link becomes a users feed with
 * the ids in a params Bundle. A notification without a link starts nothing and shows the update
 * dialog. The second test follows each link through open, which asserts that the intent resolves
 * to the expected screen. It then starts that screen, waits for text the screen loads from the
 * server, and checks the request it sent.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlayFriendsNetworkSelectorTest;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.dialog.UpdateVersionDialog;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aNotificationOpensWhatItsUriNamesAndOffersAnUpdateWithoutOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new Notification(new JSONObject("{message: 'Bob Gamer is now following you', action_uri: 'heyzap://user/bob',"
				+ " data: {users: [{username: 'bob', display_name: 'Bob Gamer', picture: ''}, {username: 'cat', display_name: 'Cat', picture: ''}]}}"))
				.startAction(activity);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		assertEquals("heyzap://user/bob", profile.getDataString());
		// The user extra is bob, the user named in the link, although data also lists cat.
		assertEquals("bob", ((User) profile.getParcelableExtra("user")).getUsername());

		new Notification(new JSONObject("{message: '2 people follow you', action_uri: 'heyzap://users/new', data: {user_ids: 'bob,cat'}}"))
				.startAction(activity);
		Intent followers = shadowOf(activity).getNextStartedActivity();
		// sourceUrl is users, and the ids are the link's user_ids passed through unchanged.
		assertEquals("users", followers.getStringExtra("sourceUrl"));
		assertEquals("bob,cat", ((Bundle) followers.getParcelableExtra("params")).getString("ids"));

		new Notification(new JSONObject("{message: 'Update the app for this'}")).startAction(activity);
		// Without an action_uri, nothing is started and an UpdateVersionDialog is shown instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
	}

	/** The screen the notification's link resolves to, opened with the intent startAction built. */
	private static <T extends Activity> T open(String json, Class<T> screen) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Notification(new JSONObject(json)).startAction(activity);
		Intent link = shadowOf(activity).getNextStartedActivity();
		// resolveActivity matches the intent against the declared intent filters, so this fails if
		// the link does not route to the given screen.
		assertEquals(new ComponentName(activity, screen), link.resolveActivity(activity.getPackageManager()));
		// The component is set explicitly so the screen starts with the link's data and extras.
		return Robolectric.buildActivity(screen, link.setComponent(new ComponentName(activity, screen))).setup().get();
	}

	@Test
	public void eachHostsLinkOpensTheScreenThatShowsItsData() throws Exception {
		standIn.signIn();
		String bob = "users: [{username: 'bob', display_name: 'Bob Gamer', picture: ''}]";
		String game = "game: {name: 'Space Racer', package: 'com.example.spaceracer', logical_package: 101, id: 101, addable: true}";
		Screen.await(open("{message: 'm', action_uri: 'heyzap://conversation/bob', data: {" + bob + "}}", Messages.class), "Race you tonight?");
		// Sets the answer the users request will get, before opening the screen that sends it.
		standIn.answer("users", "{status: 200, users: [{username: 'cat', display_name: 'Cat Racer', picture: ''}]}");
		Screen.await(open("{message: 'm', action_uri: 'heyzap://users/new', data: {user_ids: 'cat'}}", UserFeed.class), "Cat Racer");
		// The link's user_ids become the ids parameter of the request.
		assertEquals("cat", standIn.server.last("/users").params.get("ids"));
		Screen.await(open("{message: 'm', action_uri: 'heyzap://basic/suggested'}", BasicFeed.class), "Your Friend Suggestions");
		StandIn.await(() -> standIn.server.last("/get_suggested_users") != null);
		Screen.await(open("{message: 'm', action_uri: 'heyzap://leaderboard/7?tab=challenges', data: {" + game + "}}", Leaderboards.class), "Bob Gamer is challenging you");
		// The 7 in the leaderboard path is sent as level, and the tab query selects the challenges
		// request.
		assertEquals("7", standIn.server.last("/in_game_api/leaderboard/challenges").params.get("level"));
		PlayFriendsNetworkSelectorTest.installGame();
		Screen.await(open("{message: 'm', action_uri: 'heyzap://gamerequests/101', data: {game_identity: 'bobracer', " + bob + ", " + game + "}}",
				PlayFriendsNetworkSelector.class), "Bob Gamer");
		// The link's user is sent as stream_owner.
		assertEquals("bob", standIn.server.last("/in_game_api/pwf/players").params.get("stream_owner"));
		// The checkin screen is read directly with Screen.text rather than awaited.
		assertEquals("Space Racer", Screen.text(open("{message: 'm', action_uri: 'heyzap://checkin/101', data: {" + game + "}}", CheckinForm.class), R.id.game_title));
	}
}
