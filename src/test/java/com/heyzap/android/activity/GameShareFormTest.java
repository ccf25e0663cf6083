/*
 * Checks that the game-share form, opened by a signed-in user with a Game extra, posts the typed
 * message to /share_game and then confirms with a toast. The test builds the Game from JSON and
 * starts the form through Robolectric. It types into the message field and clicks the form's
 * submit control. It waits for the request and then for the toast, and only then reads the
 * recorded parameters.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameShareFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void shareSendsShareGameWithTheMessage() throws Exception {
		standIn.signIn();
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameShareForm.class).putExtra("game", game);
		GameShareForm screen = Robolectric.buildActivity(GameShareForm.class, intent).setup().get();
		EditText message = (EditText) screen.findViewById(R.id.checkin_message);
		message.setText("Try this");
		ViewGroup form = (ViewGroup) message.getParent();
		// The submit control is taken to be the last child of the message field's parent, so this
		// lookup depends on the layout keeping that order.
		form.getChildAt(form.getChildCount() - 1).performClick();
		StandIn.await(() -> standIn.server.last("/share_game") != null);
		StandIn.await(() -> "Game Share posted!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Try this", standIn.server.last("/share_game").params.get("message"));
		// The expected user is the account that standIn.signIn() set up; the form has no field for
		// it.
		assertEquals("ann", standIn.server.last("/share_game").params.get("user"));
	}
}
