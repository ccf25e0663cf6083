/*
 * Checks that the text entry form's share toggles decide the share flags it returns. A signed-in
 * user with both networks connected types text, switches one network off and the other off and on
 * again, then taps Done; the result's code, text and two booleans are read from the form's shadow.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.view.HeyzapEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTextEntryFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void shareTogglesSetTheSharesOfTheResult() throws Exception {
		// Queued before signIn, so any get_initial_data request made while signing in gets a
		// profile with both networks connected.
		standIn.answer("get_initial_data", "{\"status\": 200, \"profile\": {\"username\": \"ann\", \"display_name\": \"Ann Player\","
				+ " \"picture\": \"\", \"registered\": true, \"facebook_connected\": true, \"twitter_connected\": true}}");
		standIn.signIn();
		// as the Friends tab's status box starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTextEntryForm.class)
				.putExtra("placeholder", "Write something...").putExtra("showSocial", true);
		UserTextEntryForm form = Robolectric.buildActivity(UserTextEntryForm.class, intent).setup().get();
		((HeyzapEditText) form.findViewById(R.id.textfield)).setText("Racing");

		// both start on, as connected networks shared by default
		form.findViewById(R.id.facebook_button).performClick();
		// Two taps on the same toggle bring it back to where it started, on.
		form.findViewById(R.id.twitter_button).performClick();
		form.findViewById(R.id.twitter_button).performClick();
		Screen.click(form, "Done");
		Intent result = shadowOf(form).getResultIntent();
		assertEquals(UserTextEntryForm.TEXT_ENTRY_DONE, shadowOf(form).getResultCode());
		assertEquals("Racing", result.getStringExtra("text"));
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(false, result.getBooleanExtra("facebook", true));
		assertEquals(true, result.getBooleanExtra("twitter", false));
	}
}
