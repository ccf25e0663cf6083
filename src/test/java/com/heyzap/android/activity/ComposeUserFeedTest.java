/*
 * Drives the message-compose flow end to end. A signed-in user opens the inbox and taps the action
 * bar's image button. The intent that click records is fed into ComposeUserFeed, and picking a
 * listed user must start Messages for that user. Each activity is built by hand from the intent
 * its predecessor started, because Robolectric records started activities instead of launching
 * them.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComposeUserFeedTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void composeListsMutualFollowersAndAPickOpensTheConversation() throws Exception {
		standIn.signIn();
		Intent inbox = new Intent(RuntimeEnvironment.getApplication(), NotificationCenter.class).putExtra("destination", "inbox");
		NotificationCenter center = Robolectric.buildActivity(NotificationCenter.class, inbox).setup().get();
		// The click only records an intent on the activity's shadow; getNextStartedActivity reads
		// that intent back so the picker can be built from it.
		Screen.find(center.getHeyzapActionBar(), ImageButton.class).performClick();
		Intent compose = shadowOf(center).getNextStartedActivity();

		ComposeUserFeed picker = Robolectric.buildActivity(ComposeUserFeed.class, compose).setup().get();
		Screen.await(picker, "Who would you like to message?");
		Screen.click(picker, "Bob Gamer");
		// The mutual-followers request must name the signed-in user, and the test expects that
		// user to be ann.
		assertEquals("ann", standIn.server.last("/get_mutual_followers").params.get("for_username"));

		Intent conversation = shadowOf(picker).getNextStartedActivity();
		assertEquals(Messages.class.getName(), conversation.getComponent().getClassName());
		// The picked row shows the display name Bob Gamer, but the Parcelable User passed in the
		// otherUser extra must carry the username bob.
		assertEquals("bob", ((User) conversation.getParcelableExtra("otherUser")).getUsername());
	}


}
