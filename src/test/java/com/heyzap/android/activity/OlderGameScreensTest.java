package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game screens of another version that nothing reaches: each starts and shows its data. */
@RunWith(RobolectricTestRunner.class)
public class OlderGameScreensTest {
	@Rule
	public StandIn standIn = new StandIn();

	private <T extends Activity> T start(Class<T> screen, String streamType) throws Exception {
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		return Robolectric.buildActivity(screen, new Intent().putExtra("game", game).putExtra("stream_type", streamType)).setup().get();
	}

	@Test
	public void gameQuestionsLoadsTheGamesTipsAndQuestions() throws Exception {
		GameQuestions screen = start(GameQuestions.class, null);
		StandIn.await(() -> standIn.server.last("/get_tips_and_questions") != null);

		assertTrue(Screen.texts(screen).contains("Space Racer"));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_tips_and_questions").params.get("for_game_package"));
	}

	@Test
	public void discussionFeedLoadsTheGamesDiscussions() throws Exception {
		DiscussionFeed screen = start(DiscussionFeed.class, null);
		StandIn.await(() -> standIn.server.last("/get_stream_for_game") != null);

		assertTrue(Screen.texts(screen).contains("Discussions for Space Racer"));
		assertEquals("tip", standIn.server.last("/get_stream_for_game").params.get("stream_type"));
	}

	@Test
	public void discussionFormShowsTheGame() throws Exception {
		assertTrue(Screen.texts(start(DiscussionForm.class, null)).contains("Space Racer"));
	}

	@Test
	public void tipQuestionFormShowsTheGameAndAsks() throws Exception {
		TipQuestionForm screen = start(TipQuestionForm.class, "question");

		assertTrue(Screen.texts(screen).contains("Space Racer"));
		assertEquals("Ask a question about Space Racer",
				((android.widget.EditText) screen.findViewById(com.heyzap.android.R.id.message)).getHint().toString());
	}

	@Test
	public void discoverInstructionsShowsItsHelp() throws Exception {
		assertTrue(Screen.texts(start(DiscoverInstructions.class, null)).contains("No suggested games yet."));
	}

	@Test
	public void fakeScreensShowTheirSampleRows() throws Exception {
		assertTrue(Screen.texts(start(FakeActivity.class, null)).contains("Alex did some cool stuff"));
		assertTrue(Screen.texts(start(FakeTab.class, null)).contains("Alex unlocked an Achievement"));
	}

	@Test
	public void gameTemplateStarts() throws Exception {
		assertTrue(!start(GameTemplate.class, null).isFinishing());
	}
}
