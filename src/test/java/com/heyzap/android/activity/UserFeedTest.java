/*
 * Opens UserFeed as a picker over ann's followers with forResult set, then waits for a row named
 * Cat Racer. It clicks that row through the ListView and checks that the screen finishes with
 * RESULT_OK and the picked user, cat, in the result intent.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.heyzap.android.R;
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
public class UserFeedTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void forResultHandsThePickedUserBack() {
		standIn.signIn();
		Bundle params = new Bundle();
		params.putString("for_username", "ann");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFeed.class)
				.putExtra("sourceUrl", "get_followers").putExtra("streamObjectName", "followers")
				.putExtra("title", "Pick a player").putExtra("params", params).putExtra("forResult", true);
		UserFeed picker = Robolectric.buildActivity(UserFeed.class, intent).setup().get();
		ListView rows = (ListView) picker.findViewById(R.id.user_list);
		View cat = Screen.await(picker, "Cat Racer");

		// getPositionForView accepts the row or any view inside it, so the view holding the name
		// is enough to find the position to click.
		rows.performItemClick(cat, rows.getPositionForView(cat), 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picked user comes back as a Parcelable extra named user, and its username identifies
		// which row was picked.
		assertEquals("cat", ((User) shadowOf(picker).getResultIntent().getParcelableExtra("user")).getUsername());
	}
}
