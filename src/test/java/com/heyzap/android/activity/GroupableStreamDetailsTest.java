package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.stub.ApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Tall screen, so the list lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupableStreamDetailsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void signIn() throws Exception {
		CurrentUser.setFromJson(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_initial_data.json")))));
	}

	/** Opened as a stream row opens it (GroupableStreamItem.getStreamDetailsOnClickListener). */
	private GroupableStreamDetails open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupableStreamDetails.class);
		intent.putExtra("streamItemId", 7);
		GroupableStreamDetails details = Robolectric.buildActivity(GroupableStreamDetails.class, intent).setup().get();
		StandIn.await(() -> text(details).contains("Level 3 took me all week"));
		return details;
	}

	@Test
	public void itemDetailsShowItsCommentsFromTheStandIn() {
		GroupableStreamDetails details = open();

		String shown = text(details);
		assertTrue(shown, shown.contains("Anyone past level 3 of Space Racer?"));
		assertTrue(shown, shown.contains("1 person likes this"));
		assertEquals("7", standIn.server.last("/in_game_api/comments/index").params.get("stream_item_id"));
	}

	@Test
	public void replyTypedInTheEntryFormIsPostedAndShown() {
		GroupableStreamDetails details = open();

		find(details.getWindow().getDecorView(), "Reply").performClick();
		ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
		UserTextEntryForm form = Robolectric.buildActivity(UserTextEntryForm.class, asked.intent).setup().get();
		((EditText) find(form.findViewById(com.heyzap.android.R.id.textfield), EditText.class)).setText("Try the left lane");
		find(form.getWindow().getDecorView(), "Done").performClick();
		assertTrue(form.isFinishing());
		assertEquals(UserTextEntryForm.TEXT_ENTRY_DONE, shadowOf(form).getResultCode());
		shadowOf(details).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		StandIn.await(() -> standIn.server.last("/in_game_api/comments/new") != null);
		ApiServer.Request post = standIn.server.last("/in_game_api/comments/new");
		assertEquals("POST", post.method);
		assertEquals("Try the left lane", post.params.get("message"));
		assertEquals("501", post.params.get("parent_id"));
		StandIn.await(() -> text(details).contains("Try the left lane"));
	}

	static String text(android.app.Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The first shown view that is a TextView with this text, or of this class. */
	static View find(View view, Object textOrClass) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (textOrClass instanceof Class ? ((Class<?>) textOrClass).isInstance(view)
				: view instanceof TextView && textOrClass.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
