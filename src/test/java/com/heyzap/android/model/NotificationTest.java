package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.dialog.UpdateVersionDialog;

import org.json.heyzap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void aNotificationOpensWhatItsUriNamesAndOffersAnUpdateWithoutOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new Notification(new JSONObject("{message: 'Bob Gamer is now following you', action_uri: 'heyzap://user/bob',"
				+ " data: {users: [{username: 'bob', display_name: 'Bob Gamer', picture: ''}, {username: 'cat', display_name: 'Cat', picture: ''}]}}"))
				.startAction(activity);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		assertEquals("heyzap://user/bob", profile.getDataString());
		assertEquals("bob", ((User) profile.getParcelableExtra("user")).getUsername());

		new Notification(new JSONObject("{message: '2 people follow you', action_uri: 'heyzap://users/new', data: {user_ids: 'bob,cat'}}"))
				.startAction(activity);
		Intent followers = shadowOf(activity).getNextStartedActivity();
		assertEquals("users", followers.getStringExtra("sourceUrl"));
		assertEquals("bob,cat", ((Bundle) followers.getParcelableExtra("params")).getString("ids"));

		new Notification(new JSONObject("{message: 'Update the app for this'}")).startAction(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
	}
}
