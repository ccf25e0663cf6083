package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.feedlette.groupedstream.CommentRow;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
		((EditText) find(form.findViewById(R.id.textfield), EditText.class)).setText("Try the left lane");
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

	@Test
	public void itemLikeAndDeleteSendTheirRequests() {
		GroupableStreamDetails details = open();

		View like = find(details.getWindow().getDecorView(), R.id.like_wrapper);
		assertEquals("1", ((TextView) like.findViewById(R.id.like_count)).getText().toString());
		like.performClick();
		StandIn.await(() -> standIn.server.last("/stream_like") != null);
		assertEquals("7", standIn.server.last("/stream_like").params.get("stream_item_id"));
		assertEquals("2", ((TextView) like.findViewById(R.id.like_count)).getText().toString());

		assertTrue(menu(details).findItem(HeyzapActivity.MENU_DELETE) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_DELETE);
		StandIn.await(() -> details.isFinishing());
		assertEquals("7", standIn.server.last("/delete_stream_obj").params.get("stream_item_id"));
		assertEquals(HeyzapActivity.FEED_DIRTY, shadowOf(details).getResultCode());
	}

	@Test
	public void ownCommentPostedFromTheBoxIsDeletedAfterConfirming() {
		GroupableStreamDetails details = open();
		View box = details.findViewById(R.id.edit_comment);
		((EditText) find(box, EditText.class)).setText("Try the left lane");
		find(box, "Submit").performClick();
		StandIn.await(() -> standIn.server.last("/in_game_api/comments/new") != null);
		assertEquals("7", standIn.server.last("/in_game_api/comments/new").params.get("stream_item_id"));
		// once the answer is in, the new comment offers Reply like the first one
		StandIn.await(() -> text(details).contains("Try the left lane") && text(details).split("\nReply\n", -1).length == 3);

		View row = find(details.getWindow().getDecorView(), "Try the left lane");
		while (!(row instanceof CommentRow)) {
			row = (View) row.getParent();
		}
		row.performLongClick();
		ListView choices = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals("Delete", choices.getItemAtPosition(0));
		choices.performItemClick(null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(text(confirm.getWindow().getDecorView()).contains("Delete Comment?"));
		find(confirm.getWindow().getDecorView(), "Delete").performClick();

		StandIn.await(() -> standIn.server.last("/delete_comment") != null);
		assertEquals("502", standIn.server.last("/delete_comment").params.get("stream_comment_id"));
	}

	@Test
	public void reportingTheItemSendsReportUser() {
		GroupableStreamDetails details = open();

		assertTrue(menu(details).findItem(HeyzapActivity.MENU_REPORT_STREAM_ITEM) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_REPORT_STREAM_ITEM);
		Dialog report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.report_message)).setText("Spam link");
		find(report.getWindow().getDecorView(), "Report").performClick();

		StandIn.await(() -> !report.isShowing());
		ApiServer.Request sent = standIn.server.last("/report_user");
		assertEquals("bob", sent.params.get("reportee_username"));
		assertEquals("7", sent.params.get("stream_obj_id"));
		assertEquals("other", sent.params.get("category"));
		assertEquals("Spam link", sent.params.get("message"));
	}

	private static Menu menu(HeyzapActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static String text(android.app.Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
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

	/** The first shown view that is a TextView with this text, of this class, or with this id. */
	static View find(View view, Object textOrClass) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (textOrClass instanceof Class ? ((Class<?>) textOrClass).isInstance(view)
				: textOrClass instanceof Integer ? view.getId() == (Integer) textOrClass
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
