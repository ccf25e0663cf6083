/*
 * Exercises the score share path. The wrapper, started with a level id and a prefilled message,
 * launches UserTextEntryForm for a result. The test builds that form from the recorded intent,
 * edits and posts the text, then hands the form's result back to the wrapper by hand, because
 * Robolectric does not pass results between separately built activities. The wrapper is then
 * expected to post the edited message and level to the leaderboard share endpoint and finish.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.heyzap.android.Screen.click;

import android.content.Intent;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScoreShareUserTextEntryFormWrapperTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void sharingAScorePostsTheTextForTheLevel() throws Exception {
		standIn.signIn();
		// as the SHARE button of the player's own leaderboard row starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreShareUserTextEntryFormWrapper.class);
		intent.putExtra("levelId", "7");
		intent.putExtra("prefill", "Just scored 1,500 and ranked #5 in Space Racer");
		ScoreShareUserTextEntryFormWrapper wrapper = Robolectric.buildActivity(ScoreShareUserTextEntryFormWrapper.class, intent).setup().get();

		// The wrapper opens the entry form for a result, so its intent is taken from the
		// for-result queue. The same form.intent later identifies the request when the result is
		// delivered.
		ShadowActivity.IntentForResult form = shadowOf(wrapper).getNextStartedActivityForResult();
		UserTextEntryForm entry = Robolectric.buildActivity(UserTextEntryForm.class, form.intent).setup().get();
		HeyzapEditText text = (HeyzapEditText) entry.findViewById(R.id.textfield);
		assertEquals("Just scored 1,500 and ranked #5 in Space Racer", text.getText().toString());
		text.getEditText().append("!");
		click(entry, "Post");
		assertTrue(entry.isFinishing());
		// receiveResult matches the result to the pending request by its intent, so the intent
		// passed here must be the same one the wrapper started.
		shadowOf(wrapper).receiveResult(form.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		StandIn.await(wrapper::isFinishing);
		ApiServer.Request request = standIn.server.last("/in_game_api/leaderboard/share");
		assertEquals("POST", request.method);
		// The appended "!" shows that the posted message comes from the edited field and not from
		// the prefill extra.
		assertEquals("Just scored 1,500 and ranked #5 in Space Racer!", request.params.get("message"));
		assertEquals("7", request.params.get("level"));
	}
}
