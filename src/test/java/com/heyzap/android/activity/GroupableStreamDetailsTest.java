/*
 * Exercises the stream-item details screen against the recording API server. The tests cover
 * loading comments, replying through the text-entry form, liking, deleting, commenting from the
 * inline box and deleting that comment, reporting, toggling the subscription, and opening the
 * likers list. Every test signs in and then opens item 7 through open(), which waits for a known
 * comment so that later lookups see a loaded list. Menu checks go through menu(), which lets the
 * screen fill a fresh RoboMenu, so they reflect what the screen offers at that moment.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.heyzap.android.Screen.click;
import static com.heyzap.android.Screen.find;
import static com.heyzap.android.Screen.text;
import static com.heyzap.android.Screen.texts;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.feedlette.groupedstream.CommentRow;
import com.heyzap.android.feedlette.groupedstream.LikersRow;
import com.heyzap.stub.ApiServer;

import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

/** Tall screen, so the list lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GroupableStreamDetailsTest {
	/**
	 * JUnit builds a new test object per method, so each test gets its own StandIn rule and its
	 * own recorded requests.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void signIn() {
		standIn.signIn();
	}

	/** Opened as a stream row opens it (GroupableStreamItem.getStreamDetailsOnClickListener). */
	private GroupableStreamDetails open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupableStreamDetails.class);
		// The id goes in as an int extra, but the server records it as the string "7", and that is
		// the form the assertions below compare against.
		intent.putExtra("streamItemId", 7);
		GroupableStreamDetails details = Robolectric.buildActivity(GroupableStreamDetails.class, intent).setup().get();
		// Once this comment text is on screen, the comments request has been answered and
		// rendered, so callers can read the list straight away.
		StandIn.await(() -> texts(details).contains("Level 3 took me all week"));
		return details;
	}

	@Test
	public void itemDetailsShowItsCommentsFromTheStandIn() {
		GroupableStreamDetails details = open();

		List<String> shown = texts(details);
		// The failure message is the full list of texts, so a failed check shows what actually
		// rendered.
		assertTrue(shown.toString(), shown.containsAll(List.of("Anyone past level 3 of Space Racer?", "1 person likes this")));
		assertEquals("7", standIn.server.last("/in_game_api/comments/index").params.get("stream_item_id"));
	}

	@Test
	public void replyTypedInTheEntryFormIsPostedAndShown() {
		GroupableStreamDetails details = open();

		click(details, "Reply");
		// Reply starts UserTextEntryForm for a result. The recorded intent is used to build that
		// form, and afterwards it is also the key for handing the result back.
		ShadowActivity.IntentForResult asked = shadowOf(details).getNextStartedActivityForResult();
		UserTextEntryForm form = Robolectric.buildActivity(UserTextEntryForm.class, asked.intent).setup().get();
		find(form.findViewById(R.id.textfield), EditText.class).setText("Try the left lane");
		click(form, "Done");
		assertTrue(form.isFinishing());
		assertEquals(UserTextEntryForm.TEXT_ENTRY_DONE, shadowOf(form).getResultCode());
		// The form's result code and data are delivered to the details screen by hand, which
		// triggers the comment post awaited below.
		shadowOf(details).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		StandIn.await(() -> standIn.server.last("/in_game_api/comments/new") != null);
		ApiServer.Request post = standIn.server.last("/in_game_api/comments/new");
		assertEquals("POST", post.method);
		assertEquals("Try the left lane", post.params.get("message"));
		// The reply is posted under comment 501, not directly under the stream item, which is why
		// there is no stream_item_id check here.
		assertEquals("501", post.params.get("parent_id"));
		StandIn.await(() -> texts(details).contains("Try the left lane"));
	}

	@Test
	public void itemLikeAndDeleteSendTheirRequests() {
		GroupableStreamDetails details = open();

		View like = find(details, R.id.like_wrapper);
		// The count is read from the same wrapper before and after the click: it goes from 1 to 2
		// once /stream_like has been sent for item 7.
		assertEquals("1", text(like, R.id.like_count));
		like.performClick();
		StandIn.await(() -> standIn.server.last("/stream_like") != null);
		assertEquals("7", standIn.server.last("/stream_like").params.get("stream_item_id"));
		assertEquals("2", text(like, R.id.like_count));

		// clickMenuItem does not consult the prepared menu, so the test checks first that Delete
		// is actually offered.
		assertTrue(menu(details).findItem(HeyzapActivity.MENU_DELETE) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_DELETE);
		StandIn.await(() -> details.isFinishing());
		assertEquals("7", standIn.server.last("/delete_stream_obj").params.get("stream_item_id"));
		// After /delete_stream_obj is sent, the screen finishes with FEED_DIRTY as its result
		// code.
		assertEquals(HeyzapActivity.FEED_DIRTY, shadowOf(details).getResultCode());
	}

	@Test
	public void ownCommentPostedFromTheBoxIsDeletedAfterConfirming() {
		GroupableStreamDetails details = open();
		View box = details.findViewById(R.id.edit_comment);
		find(box, EditText.class).setText("Try the left lane");
		click(box, "Submit");
		StandIn.await(() -> standIn.server.last("/in_game_api/comments/new") != null);
		// A comment from the inline box is tied to the stream item itself, unlike a Reply, which
		// carries parent_id.
		assertEquals("7", standIn.server.last("/in_game_api/comments/new").params.get("stream_item_id"));
		// once the answer is in, the new comment offers Reply like the first one
		StandIn.await(() -> texts(details).contains("Try the left lane") && Collections.frequency(texts(details), "Reply") == 2);

		View row = find(details, "Try the left lane");
		// The long-click handler is on the CommentRow, so the search climbs from the matched text
		// up to that row.
		while (!(row instanceof CommentRow)) {
			row = (View) row.getParent();
		}
		row.performLongClick();
		// The long press opens a list of choices whose first entry is Delete; choosing it opens a
		// second dialog, so getLatestDialog is read again afterwards.
		ListView choices = find(ShadowDialog.getLatestDialog(), ListView.class);
		assertEquals("Delete", choices.getItemAtPosition(0));
		choices.performItemClick(null, 0, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm).contains("Delete Comment?"));
		click(confirm, "Delete");

		StandIn.await(() -> standIn.server.last("/delete_comment") != null);
		// The id sent belongs to the comment posted above, not to the earlier comment 501.
		assertEquals("502", standIn.server.last("/delete_comment").params.get("stream_comment_id"));
	}

	@Test
	public void reportingTheItemSendsReportUser() {
		GroupableStreamDetails details = open();

		assertTrue(menu(details).findItem(HeyzapActivity.MENU_REPORT_STREAM_ITEM) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_REPORT_STREAM_ITEM);
		Dialog report = ShadowDialog.getLatestDialog();
		((EditText) report.findViewById(R.id.report_message)).setText("Spam link");
		click(report, "Report");

		// The request is read only after the report dialog has closed.
		StandIn.await(() -> !report.isShowing());
		ApiServer.Request sent = standIn.server.last("/report_user");
		assertEquals("bob", sent.params.get("reportee_username"));
		assertEquals("7", sent.params.get("stream_obj_id"));
		// The test picks no category, and "other" is what gets sent along with the typed message.
		assertEquals("other", sent.params.get("category"));
		assertEquals("Spam link", sent.params.get("message"));
	}

	@Test
	public void unsubscribeAndSubscribeFromTheMenuSendStreamItemUnsubscribe() {
		GroupableStreamDetails details = open();

		assertTrue(menu(details).findItem(HeyzapActivity.MENU_UNSUBSCRIBE) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_UNSUBSCRIBE);
		// Unsubscribe and subscribe both go to /stream_item_unsubscribe; each is confirmed by its
		// own toast before its request is read.
		StandIn.await(() -> "You are not subscribed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("7", standIn.server.last("/stream_item_unsubscribe").params.get("stream_item_id"));
		// The only difference between the two calls is the subscribe parameter: it is absent for
		// unsubscribe and "true" for subscribe.
		assertEquals(null, standIn.server.last("/stream_item_unsubscribe").params.get("subscribe"));

		// The menu is prepared again after unsubscribing, so this check sees the screen's state at
		// that point.
		assertTrue(menu(details).findItem(HeyzapActivity.MENU_SUBSCRIBE) != null);
		shadowOf(details).clickMenuItem(HeyzapActivity.MENU_SUBSCRIBE);
		StandIn.await(() -> "You are now subscribed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("true", standIn.server.last("/stream_item_unsubscribe").params.get("subscribe"));
	}

	@Test
	public void likersRowListsThePeopleWhoLikeTheItem() {
		GroupableStreamDetails details = open();

		find(details, LikersRow.class).performClick();
		// Clicking the likers row starts UserFeed; the feed is built from that intent and a liker
		// is awaited before the header and the /get_stream_likes request are checked.
		Intent likers = shadowOf(details).getNextStartedActivity();
		UserFeed feed = Robolectric.buildActivity(UserFeed.class, likers).setup().get();
		Screen.await(feed, "Cat Racer");
		assertTrue(texts(feed).contains("People who like Bob Gamer's status"));
		assertEquals("7", standIn.server.last("/get_stream_likes").params.get("stream_item_id"));
	}

	/**
	 * Builds a detached menu and lets the activity fill it, so the tests can check which items are
	 * offered without showing a real options menu.
	 */
	private static Menu menu(HeyzapActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
