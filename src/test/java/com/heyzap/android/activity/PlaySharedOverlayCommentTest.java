/*
 * Follows the comment flow behind the shared-play overlay. The comment screen starts a text entry
 * form for a result; the test types and posts in that form and hands the result back by hand. It
 * then checks that the comment screen finishes, that the text went out as a tip, and that the
 * overlay window was added again. Robolectric does not deliver results between activities on its
 * own, hence the receiveResult call.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.dialog.PlaySharedOverlay;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.HeyzapEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PlaySharedOverlayCommentTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theEnteredCommentIsPostedAsATipAndTheOverlayShowsAgain() {
		standIn.signIn();
		// as the overlay's comment button starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaySharedOverlayComment.class)
				.putExtra("game", new Game("com.example.spaceracer"));
		PlaySharedOverlayComment comment = Robolectric.buildActivity(PlaySharedOverlayComment.class, intent).setup().get();

		ShadowActivity.IntentForResult form = shadowOf(comment).getNextStartedActivityForResult();
		UserTextEntryForm entry = Robolectric.buildActivity(UserTextEntryForm.class, form.intent).setup().get();
		((HeyzapEditText) entry.findViewById(R.id.textfield)).getEditText().append("Great game");
		Screen.find(entry.getWindow().getDecorView(), "Post").performClick();
		// The original request intent, the form's result code and its result intent are passed
		// back as if the system had delivered them.
		shadowOf(comment).receiveResult(form.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		StandIn.await(comment::isFinishing);
		assertEquals("Great game", standIn.server.last("/tip").params.get("tip_text"));
		WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().anyMatch(v -> v instanceof PlaySharedOverlay));
	}

}
