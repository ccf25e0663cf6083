package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.CheckinCompleteDialog;
import com.heyzap.android.model.Game;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckinFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void checkInPostsTheMessageAndShowsTheCompleteDialog() throws Exception {
		standIn.signIn();
		// As Game.launchCheckinForm(activity, false, false) starts it.
		Intent intent = new Intent().putExtra("game", new Game("com.example.spaceracer"))
				.putExtra("fromSDK", false).putExtra("fromDetails", false);
		CheckinForm form = Robolectric.buildActivity(CheckinForm.class, intent).setup().get();

		((EditText) form.findViewById(R.id.checkin_message)).setText("Top score!");
		form.findViewById(R.id.play_and_checkin).performClick();
		StandIn.await(() -> completeDialog() != null);

		ApiServer.Request checkin = standIn.server.last("/checkin");
		assertEquals("Top score!", checkin.params.get("message"));
		assertEquals("manual", checkin.params.get("checkin_type"));
		assertEquals("com.example.spaceracer", checkin.params.get("game_context_package"));
		Dialog dialog = completeDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Check-in Complete!", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
	}

	private static Dialog completeDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof CheckinCompleteDialog) {
				return dialog;
			}
		}
		return null;
	}
}
