package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.FacesView;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game screens of another version that nothing reaches: each starts and shows its data, and its buttons lead on. */
@RunWith(RobolectricTestRunner.class)
public class OlderGameScreensTest {
	@Rule
	public StandIn standIn = new StandIn();

	private <T extends Activity> T start(Class<T> screen, String streamType) throws Exception {
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		return Robolectric.buildActivity(screen, new Intent().putExtra("game", game).putExtra("stream_type", streamType)).setup().get();
	}

	@Test
	public void gameQuestionsLoadsTheGamesTipsAndQuestionsAndItsButtonsOpenTheForm() throws Exception {
		GameQuestions screen = start(GameQuestions.class, null);
		StandIn.await(() -> standIn.server.last("/get_tips_and_questions") != null);

		assertTrue(Screen.texts(screen).contains("Space Racer"));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_tips_and_questions").params.get("for_game_package"));
		Screen.click(screen, "Add a Tip");
		assertEquals("tip", shadowOf(screen).getNextStartedActivity().getStringExtra("stream_type"));
		Screen.click(screen, "Ask a Question");
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(TipQuestionForm.class.getName(), form.getComponent().getClassName());
		assertEquals("question", form.getStringExtra("stream_type"));
	}

	@Test
	public void discussionFeedLoadsTheGamesDiscussionsAndPostsANewOne() throws Exception {
		standIn.signIn();
		standIn.answer("get_stream_for_game", "{\"status\": 200, \"stream\": [{\"action\": \"tip\", \"stream_id\": 502, \"position\": \"502\","
				+ " \"created_at\": \"2012-05-30T10:00:00-07:00\", \"updated_at\": \"2012-05-30T10:00:00-07:00\", \"time_ago\": \"1 day ago\","
				+ " \"like_count\": 0, \"comment_count\": 2, \"new_mayor\": false, \"message\": \"Hold the boost.\","
				+ " \"user\": {\"username\": \"bob\", \"display_name\": \"Bob Gamer\", \"picture\": \"http://img/bob.png\"},"
				+ " \"game\": {\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\"},"
				+ " \"faces\": [\"http://img/bob.png\", \"http://img/cat.png\", \"http://img/dan.png\"]}]}");
		DiscussionFeed screen = start(DiscussionFeed.class, null);
		StandIn.await(() -> standIn.server.last("/get_stream_for_game") != null);

		assertTrue(Screen.texts(screen).contains("Discussions for Space Racer"));
		// the commenters' faces, less the poster's own
		Screen.await(screen, "Hold the boost.");
		assertEquals(2, Screen.find(screen, FacesView.class).getChildCount());
		assertEquals(View.VISIBLE, Screen.find(screen, FacesView.class).getVisibility());
		assertEquals("tip", standIn.server.last("/get_stream_for_game").params.get("stream_type"));
		Screen.click(screen, "New Discussion");
		DiscussionForm form = Robolectric.buildActivity(DiscussionForm.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(com.heyzap.android.R.id.message)).setText("Boost at the start");
		Screen.click(form, "Post");
		StandIn.await(() -> standIn.server.last("/tip") != null);
		assertEquals("Boost at the start", standIn.server.last("/tip").params.get("tip_text"));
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
