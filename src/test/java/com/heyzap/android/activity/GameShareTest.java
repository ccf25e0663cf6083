/*
 * Checks the game-share picker. It titles its call to action with the game's name and lists mutual
 * followers once they have loaded. When one is picked and Next is pressed, it starts
 * GameShareCompose with the chosen contacts. Both the follower row and Next are awaited, because
 * neither is assumed to be on screen as soon as the activity is set up.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import java.util.ArrayList;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameShareTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void pickingAMutualFollowerAndNextOpensTheComposerWithThem() throws Exception {
		standIn.signIn();
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameShare.class)
				.putExtra("game", game).putExtra("source", "game-details");
		GameShare screen = Robolectric.buildActivity(GameShare.class, intent).setup().get();
		assertEquals("Share Space Racer", ((TextView) screen.findViewById(R.id.cta)).getText().toString());
		View root = screen.getWindow().getDecorView();
		StandIn.await(() -> Screen.find(root, "Bob Gamer") != null);

		View row = Screen.find(root, "Bob Gamer");
		// Screen.find returns the view that shows the name, so the loop climbs the parents until
		// it reaches one that has a click listener; that ancestor is treated as the selectable
		// row.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Next is awaited after the pick rather than looked up at once.
		StandIn.await(() -> Screen.find(root, "Next") != null);
		Screen.find(root, "Next").performClick();
		// getNextStartedActivity gives the intent that the picker recorded when Next was pressed.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GameShareCompose.class.getName(), next.getComponent().getClassName());
		// One pick must produce exactly one parcelable in the contacts list handed to the
		// composer.
		assertEquals(1, ((ArrayList<?>) next.getParcelableArrayListExtra("contacts")).size());
	}
}
