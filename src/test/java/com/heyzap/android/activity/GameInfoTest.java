/*
 * Checks GameInfo for a Game passed as an intent extra. The screen fetches reviews by package name
 * and shows the game's name, the review title and the review text. Read More expands the
 * description, and clicking the review opens its web page. Both tests wait for the review text,
 * because the review arrives asynchronously.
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

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInfoTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheGameAndItsReview() throws Exception {
		// createOrUpdate builds the Parcelable Game that is passed in the game extra.
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		GameInfo screen = Robolectric.buildActivity(GameInfo.class, new Intent().putExtra("game", game)).setup().get();
		TextView review = (TextView) screen.findViewById(R.id.review_text);
		// The review text stays empty until the review answer arrives, so a non-zero length marks
		// the screen as loaded.
		StandIn.await(() -> review.getText().length() > 0);

		assertEquals("Space Racer", ((TextView) screen.findViewById(R.id.game_name)).getText().toString());
		assertEquals("Review by Pocket Gamer", ((TextView) screen.findViewById(R.id.review_title)).getText().toString());
		assertEquals("A fast, bright racer.", review.getText().toString());
		assertEquals("com.example.spaceracer", standIn.server.last("/get_game_reviews").params.get("game_context_package"));
	}

	@Test
	public void readMoreShowsTheDescriptionAndTheReviewOpensItsPage() throws Exception {
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		GameInfo screen = Robolectric.buildActivity(GameInfo.class, new Intent().putExtra("game", game)).setup().get();
		Screen.await(screen, "A fast, bright racer.");

		screen.findViewById(R.id.read_more_button).performClick();
		assertEquals("Race through the stars.", ((TextView) screen.findViewById(R.id.description)).getText().toString());
		// Once the full description is shown, the Read More button hides itself.
		assertEquals(View.GONE, screen.findViewById(R.id.read_more_button).getVisibility());

		Screen.click(screen, "A fast, bright racer.");
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Clicking the review text starts a plain VIEW intent for the review's http URL, which is
		// handled outside the app.
		assertEquals("http://reviews.example.com/space-racer", page.getDataString());
	}
}
