package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheGameTheServerAnswersAndReportsItFromTheMenu() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://game/com.example.spaceracer"));
		GameDetails activity = Robolectric.buildActivity(GameDetails.class, intent).setup().get();
		StandIn.await(() -> activity.findViewById(R.id.name) != null);

		assertEquals("Space Racer", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		assertEquals("com.example.spaceracer", standIn.server.last("/get_game_data").params.get("for_game_package"));
		assertEquals("com.example.spaceracer", standIn.server.last("/game_visit").params.get("for_game_package"));
		StandIn.await(() -> standIn.server.last("/in_game_api/grouped_stream/game_v2") != null);
		assertEquals("101", standIn.server.last("/in_game_api/grouped_stream/game_v2").params.get("logical_game_context_package"));

		assertTrue(shadowOf(activity).clickMenuItem(GameDetails.GD_MENU_REPORT_GAME));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			if (((Button) button).getText().toString().equals("Report")) {
				button.performClick();
			}
		}
		StandIn.await(() -> standIn.server.last("/report_game") != null);
		ApiServer.Request report = standIn.server.last("/report_game");
		assertEquals("com.example.spaceracer", report.params.get("package"));
		assertEquals("not_working", report.params.get("category"));
	}
}
