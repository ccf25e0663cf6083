/*
 * Opens the full-size picture screen for a signed-in session with a user whose picture URL is
 * empty, and checks that tapping the picture closes the screen.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.R;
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
public class UserDetailsImageTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void tappingThePictureClosesIt() throws Exception {
		standIn.signIn();
		User bob = User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailsImage.class)
				.putExtra("displayName", "Bob Gamer").putExtra("pictureBig", "").putExtra("user", bob);
		UserDetailsImage screen = Robolectric.buildActivity(UserDetailsImage.class, intent).setup().get();
		screen.findViewById(R.id.big_picture).performClick();
		// No wait is used, so the screen must finish within the click itself.
		assertTrue(screen.isFinishing());
	}
}
