/*
 * Checks GameShareCompose while it shares Space Racer with Bob. Send must post the game, the
 * message and the recipient. A failed send must show an info dialog and keep the screen open; Try
 * Again then succeeds, and the success dialog's Explore Heyzap closes the screen. Every test signs
 * in first, and compose builds the activity from the game, source and contacts extras.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.HeyzapInfoDialog;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;

import java.util.ArrayList;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameShareComposeTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void setUp() {
		standIn.signIn();
	}

	/** The compose screen for Space Racer, sharing with Bob, opened from the source. */
	private static GameShareCompose compose(String source) throws Exception {
		// The Game and User are built with createOrUpdate from JSON and passed as Parcelable
		// extras. The list is typed ArrayList<Parcelable> because putParcelableArrayListExtra
		// requires that type.
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		ArrayList<Parcelable> contacts = new ArrayList<Parcelable>();
		contacts.add(User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameShareCompose.class)
				.putExtra("game", game).putExtra("source", source).putParcelableArrayListExtra("contacts", contacts);
		return Robolectric.buildActivity(GameShareCompose.class, intent).setup().get();
	}

	@Test
	public void sendSharesTheGameWithThePickedFriends() throws Exception {
		GameShareCompose screen = compose("game-details");
		// A single contact in the extras must produce the label Sharing with 1 person.
		assertEquals("Sharing with 1 person", Screen.text(screen, R.id.label));

		((EditText) screen.findViewById(R.id.message)).setText("Race me");
		Screen.click(screen, "Send");
		StandIn.await(() -> standIn.server.last("/share_game") != null);
		assertEquals("com.example.spaceracer", standIn.server.last("/share_game").params.get("game_context_package"));
		assertEquals("Race me", standIn.server.last("/share_game").params.get("message"));
		// The recipient is sent by username, not by display name.
		assertEquals("bob", standIn.server.last("/share_game").params.get("user"));
	}

	@Test
	public void aFailedShareStaysOpenForTryAgainAndTheSharedDialogClosesIt() throws Exception {
		GameShareCompose screen = compose("game-share");
		// Stopping the stub server makes the send fail, so the first click must end in a
		// HeyzapInfoDialog while the screen stays open.
		standIn.server.stop();
		Screen.click(screen, "Send");
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof HeyzapInfoDialog);
		assertFalse(screen.isFinishing());

		// With share_game answered with status 200, Try Again must succeed and bring up the dialog
		// that offers Explore Heyzap.
		standIn.answer("share_game", "{\"status\": 200}");
		Screen.click(ShadowDialog.getLatestDialog(), "Try Again");
		StandIn.await(() -> Screen.find(ShadowDialog.getLatestDialog(), "Explore Heyzap") != null);
		assertFalse(screen.isFinishing());
		Screen.click(ShadowDialog.getLatestDialog(), "Explore Heyzap");
		// Neither the failure nor the success finished the screen; only the Explore Heyzap click
		// does.
		assertTrue(screen.isFinishing());
	}
}
