/*
 * Checks the reading side of the profile screen: how it is reached from a followers list, what its
 * header shows and opens, how a visitor opens another user's pictures, and that a signed-out
 * follow only asks to sign in. Each test builds activities itself with Robolectric, takes intents
 * from the shadow's started-activity queues and builds the next screen from them, so a chain of
 * screens is followed one intent at a time. The profile's header is the first child of its feed
 * list and appears only once the feed has loaded, hence the waits on child counts before reading
 * it.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.adapter.DynamicImageAdapter;
import com.heyzap.android.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void setUp() {
		standIn.signIn();
	}

	@Test
	public void followersListShowsItsRowsAndARowOpensTheProfileWhereFollowSendsFollowOne() {
		Bundle params = new Bundle();
		// Request parameters ride in a Bundle under the "params" extra; for_username is later
		// checked on the get_followers request.
		params.putString("for_username", "ann");
		// sourceUrl names the endpoint the list loads its rows from.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFeed.class)
				.putExtra("sourceUrl", "get_followers").putExtra("streamObjectName", "followers")
				.putExtra("title", "Followers").putExtra("params", params);
		UserFeed list = Robolectric.buildActivity(UserFeed.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.user_list);
		// Waiting for two children ensures both rows are bound before their names are read.
		StandIn.await(() -> rows.getChildCount() >= 2);
		assertEquals("ann", standIn.server.last("/get_followers").params.get("for_username"));
		assertEquals("Bob Gamer", Screen.text(rows.getChildAt(0), R.id.user_name));
		assertEquals("Cat Racer", Screen.text(rows.getChildAt(1), R.id.user_name));

		rows.getChildAt(0).performClick();
		// The row tap uses a plain start, so the intent comes from the ordinary queue rather than
		// the for-result one.
		UserProfile profile = Robolectric.buildActivity(UserProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView feed = (ListView) profile.findViewById(R.id.feed_view);
		StandIn.await(() -> feed.getChildCount() >= 1);
		View header = feed.getChildAt(0);
		assertEquals("Bob Gamer", Screen.text(header, R.id.name));
		// A count of one gives the singular "Follower".
		assertEquals("1 Follower", Screen.text(header, R.id.followers_header));

		TextView follow = (TextView) header.findViewById(R.id.profile_button);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		StandIn.await(() -> standIn.server.last("/follow_one") != null);
		assertEquals("bob", standIn.server.last("/follow_one").params.get("for_username"));
		// After the follow the same button changes its label from Follow to Play.
		assertEquals("Play", follow.getText().toString());
	}

	@Test
	public void signedOutFollowAsksToSignInAndSendsNothing() throws Exception {
		// Called before anything is built, so the profile opens with no session.
		SignedOut.start();
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
		UserProfile profile = Robolectric.buildActivity(UserProfile.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user", bob)).setup().get();
		ListView feed = (ListView) profile.findViewById(R.id.feed_view);
		StandIn.await(() -> feed.getChildCount() >= 1);
		feed.getChildAt(0).findViewById(R.id.profile_button).performClick();
		// The follow tap starts the sign-in splash for a result instead of sending anything.
		Intent signIn = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(LoginSignupSplash.class.getName(), signIn.getComponent().getClassName());

		standIn.signIn(); // a request made after the click, answered in turn
		assertNull(standIn.server.last("/follow_one"));
	}

	@Test
	public void anotherUsersPictureOpensTheirGalleryFromGetUserImages() throws Exception {
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
		UserProfile profile = Robolectric.buildActivity(UserProfile.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user", bob)).setup().get();
		profile.findViewById(R.id.icon).performClick();

		// Tapping another user's icon starts the gallery with a plain start, not for a result.
		SimpleGallery gallery = Robolectric.buildActivity(SimpleGallery.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		Gallery images = (Gallery) gallery.findViewById(R.id.gallery);
		// The answer holds two images; position 1 having id "602" shows positions follow the
		// answer's order.
		StandIn.await(() -> images.getAdapter().getCount() == 2);
		assertEquals("602", ((DynamicImageAdapter) images.getAdapter()).getImageIdForPosition(1));
		assertEquals("bob", standIn.server.last("/get_user_images").params.get("for_username"));
		assertEquals("profile", standIn.server.last("/get_user_images").params.get("type"));
		// Waiting for an image view first makes the missing user_controls meaningful: the gallery
		// has drawn, yet shows no owner controls to a visitor.
		StandIn.await(() -> Screen.find(gallery, R.id.image) != null);
		assertEquals(null, Screen.find(gallery, R.id.user_controls));
	}

	@Test
	public void headerTapsOpenTheirScreens() throws Exception {
		User ann = User.createOrUpdate(new JSONObject("{\"username\":\"ann\",\"display_name\":\"Ann Player\",\"picture\":\"\"}"));
		UserProfile own = Robolectric.buildActivity(UserProfile.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user", ann)).setup().get();
		// taps and opened are parallel arrays, entry i of one matching entry i of the other, and
		// started fills in the same order, so index 3 is the followers header and 4 the following
		// header.
		int[] taps = {R.id.inbox_button, R.id.add_friends_button, R.id.games_header, R.id.followers_header,
				R.id.following_header, R.id.badges_header, R.id.name};
		Class<?>[] opened = {NotificationCenter.class, AddFriends.class, UserGames.class, UserFeed.class,
				UserFeed.class, Badges.class, UserPreferences.class};
		List<Intent> started = new ArrayList<Intent>();
		for (int i = 0; i < taps.length; i++) {
			own.findViewById(taps[i]).performClick();
			// Each tap's intent is taken before the next tap, so the queue never holds two and
			// every intent pairs with its tap.
			started.add(shadowOf(own).getNextStartedActivity());
			assertEquals(opened[i].getName(), started.get(i).getComponent().getClassName());
		}
		// The inbox button opens the notification center with destination "inbox".
		assertEquals("inbox", started.get(0).getStringExtra("destination"));
		assertEquals("get_followers", started.get(3).getStringExtra("sourceUrl"));
		assertEquals("get_following", started.get(4).getStringExtra("sourceUrl"));
		own.findViewById(R.id.banner).performClick();
		// On the user's own profile the banner starts a picker for a result.
		assertEquals(Intent.ACTION_PICK, shadowOf(own).getNextStartedActivityForResult().intent.getAction());

		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\",\"is_following\":true,\"is_follower\":true}"));
		UserProfile other = Robolectric.buildActivity(UserProfile.class,
				new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user", bob)).setup().get();
		// Another user's profile shows a message button, which opens Messages with that User as
		// the otherUser extra.
		other.findViewById(R.id.message_button).performClick();
		Intent message = shadowOf(other).getNextStartedActivity();
		assertEquals(Messages.class.getName(), message.getComponent().getClassName());
		assertEquals("bob", ((User) message.getParcelableExtra("otherUser")).getUsername());
		other.findViewById(R.id.banner).performClick();
		Intent gallery = shadowOf(other).getNextStartedActivityForResult().intent;
		assertEquals(SimpleGallery.class.getName(), gallery.getComponent().getClassName());
		// On someone else's profile the banner instead opens their gallery, with type "cover" in
		// its params bundle.
		assertEquals("cover", gallery.getBundleExtra("params").getString("type"));
	}
}
