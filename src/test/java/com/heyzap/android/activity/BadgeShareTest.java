/*
 * Covers sharing new badges on Facebook through the badge-share screen, opened directly with its
 * extras and reached from a check-in's completion dialog. In both, the Facebook sign-in token is
 * set before the share screen is built. The test then waits for a /share_badge request and checks
 * the badges were sent as one comma-joined value in list order.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.model.Game;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BadgeShareTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void facebookSignInSharesTheBadgesAndCloses() throws Exception {
		standIn.signIn();
		// Set before the activity is built, so that its Facebook sign-in ends with this token,
		// which the test then finds as accessToken on /facebook_connect.
		Facebook.setSignInToken("token-from-test");
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BadgeShare.class).putExtra("share_on", "facebook")
				.putExtra("badges", new ArrayList<String>(Arrays.asList("First Play", "Regular"))).putExtra("newBoss", false)
				.putExtra("game", game);
		BadgeShare screen = Robolectric.buildActivity(BadgeShare.class, intent).setup().get();
		StandIn.await(() -> standIn.server.last("/share_badge") != null);
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
		assertEquals("facebook", standIn.server.last("/share_badge").params.get("share_on"));
		// The two names in the extra's list, in order, become the single value First Play,Regular,
		// joined by a comma with no space.
		assertEquals("First Play,Regular", standIn.server.last("/share_badge").params.get("badges"));
		// Sharing ends with the screen finishing itself, which may come after the request, so the
		// test polls for it rather than checking once.
		StandIn.await(() -> screen.isFinishing());
	}

	@Test
	public void theCheckinsNewBadgeIsSharedFromItsFacebookButton() throws Exception {
		standIn.signIn();
		// The canned check-in answer holds one new badge, which makes the completion dialog offer
		// the Facebook share button used below.
		standIn.answer("checkin", "{\"status\": 200, \"new_badges\": [{\"name\": \"Regular\", \"icon_url\": \"\", \"complete_message\": \"You checked in five times.\"}]}");
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		CheckinForm form = Robolectric.buildActivity(CheckinForm.class, new Intent().putExtra("game", game).putExtra("fromSDK", false).putExtra("fromDetails", true)).setup().get();
		form.findViewById(R.id.play_and_checkin).performClick();
		// A one-element array lets the polling lambda keep the dialog it found, since a lambda
		// cannot assign an enclosing local variable.
		Dialog[] complete = new Dialog[1];
		// Takes the first shown dialog that is a CheckinCompleteDialog, or null while none has
		// appeared.
		StandIn.await(() -> (complete[0] = ShadowDialog.getShownDialogs().stream().filter(CheckinCompleteDialog.class::isInstance).findFirst().orElse(null)) != null);
		complete[0].findViewById(R.id.facebook_share_button).performClick();

		// The button's click leaves the share screen as the form's next started intent; the test
		// sets the token and then builds that activity from the intent.
		Facebook.setSignInToken("token-from-test");
		Robolectric.buildActivity(BadgeShare.class, shadowOf(form).getNextStartedActivity()).setup();
		StandIn.await(() -> standIn.server.last("/share_badge") != null);
		// Only the badge from the check-in answer is shared, so the value is the single name.
		assertEquals("Regular", standIn.server.last("/share_badge").params.get("badges"));
	}
}
