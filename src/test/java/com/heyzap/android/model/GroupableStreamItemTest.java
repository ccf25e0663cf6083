/*
 * Checks GroupableStreamItem parsing, in-place refresh by id, and like toggling. createOrUpdate
 * gets a different first argument in each call, s1 and s2, yet returns the same object for the
 * same id. The like test first toggles as a guest, which opens the sign-in screen and changes
 * nothing. It then signs in and toggles twice, waiting each time for the request to reach the
 * server.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.heyzap.android.StandIn;
import com.heyzap.android.activity.LoginSignupSplash;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupableStreamItemTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * A minimal comment row, repeated to build comment lists of a chosen length.
	 */
	private static final String COMMENT = "{anchor: {type: 'text', text: 'Ann'}, time_ago: '3m', message: 'gg'}";

	@Test
	public void aFeedItemIsParsedAndRefreshedInPlace() throws Exception {
		GroupableStreamItem item = GroupableStreamItem.createOrUpdate("s1", new JSONObject("{id: 9101, time: 1400000000,"
				+ " comments: 10, likes: 2, stream_type: 'high_score', anchor: {type: 'text', text: 'Ann'},"
				+ " rows: [{type: 'image', image: {url: 'http://img/p.png'}}, {type: 'mystery'}, {text: 'no type'}],"
				+ " comment_rows: [" + COMMENT + "," + COMMENT + "," + COMMENT + "],"
				+ " grouped: [{id: '9102', time_ago: '5m', city: 'Paris'}, {id: '9103', time_ago: '9m'}]}"));

		// time is given in seconds and getTime returns milliseconds: 1400000000 × 1000 =
		// 1400000000000.
		assertEquals(1400000000000L, item.getTime().getTime());
		// an unknown row type and a row without a type are left out; the rest still render
		assertEquals(1, item.getRows().size());
		assertEquals("http://img/p.png", ((GroupableStreamItem.PictureRenderableRow) item.getRows().get(0)).getImageUrl());
		// three of ten comments shown: a row offers the other seven
		assertEquals(3, item.getCommentRows().size());
		// comments is the total count, so 10 − 3 shown = 7 left for the more-comments row.
		assertEquals(7, ((GroupableStreamItem.MoreCommentRenderableRow) item.getMoreCommentsRow()).getCommentCount());
		// a grouping item shows its first child's time and place, and the children know they are grouped
		assertTrue(item.hasGrouped());
		// Index 1 is the second child, 9103, which has no city.
		assertTrue(item.getGroupedStreamItems().get(1).isGrouped());
		// The string is built from child 9102: 5m, a bullet, then Paris.
		assertEquals("5m \u2022 Paris", item.getMetadataString().toString());

		// the same id comes back as the same object, refreshed with what the new answer holds
		GroupableStreamItem again = GroupableStreamItem.createOrUpdate("s2", new JSONObject("{id: 9101, likes: 5, comments: 3, comment_rows: [" + COMMENT + "]}"));
		assertSame(item, again);
		// likes is replaced by the new answer's 5.
		assertEquals(5, (int) again.getLikes());
		// stream_type is absent from the second answer, so the earlier value stays.
		assertEquals("high_score", again.getStreamType());
		// 3 comments with 1 shown leaves 2.
		assertEquals(2, ((GroupableStreamItem.MoreCommentRenderableRow) again.getMoreCommentsRow()).getCommentCount());
	}

	@Test
	public void likeAndUnlikeCountOnceAndAGuestIsAskedToSignIn() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Nothing signs in before this point, so the first toggle runs as a guest.
		GroupableStreamItem item = GroupableStreamItem.createOrUpdate("s", new JSONObject("{id: 9201, likes: 2, stream_type: 'checkin'}"));

		item.toggleLike(activity, null, "like-from-stream-toggled-not-loggedin", null, null);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginSignupSplash.class.getName(), login.getComponent().getClassName());
		// The sign-in screen gets a cta extra naming the action.
		assertEquals("Sign in to Like", login.getStringExtra("cta"));
		assertFalse(item.isLikedByUser());
		// The guest's toggle leaves both the like state and the count untouched.
		assertEquals(2, (int) item.getLikes());

		standIn.signIn();
		item.toggleLike(activity, null, "like-from-stream-toggled-not-loggedin", null, null);
		assertTrue(item.isLikedByUser());
		// The count rises to 3 before the request is seen on the server; the await that follows
		// makes sure stream_like was sent.
		assertEquals(3, (int) item.getLikes());
		StandIn.await(() -> standIn.server.last("/stream_like") != null);

		item.toggleLike(activity, null, "like-from-stream-toggled-not-loggedin", null, null);
		StandIn.await(() -> standIn.server.last("/stream_unlike") != null);
		// The unlike request carries the item id as text.
		assertEquals("9201", standIn.server.last("/stream_unlike").params.get("stream_item_id"));
		assertFalse(item.isLikedByUser());
		assertEquals(2, (int) item.getLikes());
	}
}
