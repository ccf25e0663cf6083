package com.heyzap.android.feedlette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerIdentifierFeedletteTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void addMeSendsTheRequestAndShowsTheOtherPlayersId() throws Exception {
		standIn.signIn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlayerIdentifierFeedlette feedlette = new PlayerIdentifierFeedlette(new JSONObject(
				"{\"identity\": \"bobracer\", \"user\": {\"username\": \"bob\", \"display_name\": \"Bob Gamer\", \"picture\": \"\"},"
				+ " \"mobile_game\": {\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}}"));
		View row = feedlette.render(null, activity, null);

		Screen.click(row.findViewById(R.id.user_action_button), "Add me");

		StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
		ApiServer.Request sent = standIn.server.last("/add_other_player");
		assertEquals("bob", sent.params.get("other_user"));
		assertEquals("com.example.spaceracer", sent.params.get("game_context_package"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Play Bob Gamer", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anItemWithoutItsUserIsRefusedSoTheFeedSkipsIt() {
		assertThrows(IllegalArgumentException.class, () -> new PlayerIdentifierFeedlette(new JSONObject(
				"{\"identity\": \"bobracer\", \"mobile_game\": {\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\"}}")));
	}


}
