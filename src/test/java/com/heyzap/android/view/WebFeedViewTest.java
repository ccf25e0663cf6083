/*
 * Robolectric tests that open the BasicFeed screen with a WebFeedViewParams extra and check the
 * WebFeedView it shows against the StandIn rule's server. They check which request goes out, how
 * many rows result and which feedlette class each row gets, what an empty answer shows, and what
 * shows once the server is stopped. startBasicFeed builds the activity and looks up the feed, and
 * startCheckinHistory fills in the check-in params. Each test then waits with StandIn.await for
 * the asynchronous load to put rows on screen before it asserts.
 */
package com.heyzap.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.feedlette.CheckinFeedlette;
import com.heyzap.android.feedlette.TipStreamFeedlette;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.stub.ApiServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebFeedViewTest {
	/**
	 * The rule gives each test a server whose recorded requests the tests read with last(), and
	 * which the failure test stops.
	 */
	@Rule
	public StandIn standIn = new StandIn();

	/** Starts BasicFeed with the extras its callers give and returns its feed. */
	static WebFeedView startBasicFeed(String title, WebFeedViewParams params) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicFeed.class);
		intent.putExtra("title", title);
		intent.putExtra("webFeedViewParams", params);
		// setup() takes the activity through create, start and resume, so the layout is inflated
		// before findViewById looks up the feed.
		BasicFeed screen = Robolectric.buildActivity(BasicFeed.class, intent).setup().get();
		return (WebFeedView) screen.findViewById(R.id.stream_list);
	}

	/** A user's check-ins, as UserDetailsHeader.showCheckinHistory opens them. */
	static WebFeedView startCheckinHistory() {
		WebFeedViewParams params = new WebFeedViewParams();
		params.endpoint = "get_stream_for_user";
		params.emptyText = "You haven't checked in to any games yet. Start Playing!";
		params.urlParams.put("for_username", "bob");
		params.urlParams.put("stream_type", "checkin");
		return startBasicFeed("Bob Gamer's Check-ins", params);
	}

	@Test
	public void showsOneRowPerItemInTheClassTheFactoryPicks() {
		WebFeedView feed = startCheckinHistory();
		// Waiting for a child as well as isLoaded keeps the row assertions from running before the
		// list has laid out any views.
		StandIn.await(() -> feed.isLoaded() && feed.getChildCount() > 0);

		ApiServer.Request request = standIn.server.last("/get_stream_for_user");
		assertEquals("bob", request.params.get("for_username"));
		assertEquals("checkin", request.params.get("stream_type"));
		// The params set no limit, so the 20 is a value the feed adds on its own.
		assertEquals("20", request.params.get("limit"));
		// The params set no feedletteClass, so the class is chosen per item, and one stream gives
		// both CheckinFeedlette and TipStreamFeedlette rows.
		assertEquals(3, feed.size());
		assertEquals(CheckinFeedlette.class, feed.getFeedAdapter().getItem(0).getClass());
		assertEquals(TipStreamFeedlette.class, feed.getFeedAdapter().getItem(1).getClass());
		assertEquals(CheckinFeedlette.class, feed.getFeedAdapter().getItem(2).getClass());
		// Only the first text of a row is checked, and only for the first two rows.
		assertEquals("Bob Gamer just checked in", Screen.texts(feed.getChildAt(0)).get(0));
		assertEquals("Bob Gamer added a tip", Screen.texts(feed.getChildAt(1)).get(0));
	}

	@Test
	public void emptyAnswerShowsTheEmptyText() {
		// as HeyzapNotification opens the friend suggestions
		WebFeedViewParams params = new WebFeedViewParams();
		params.endpoint = "get_suggested_users";
		params.emptyText = "We don't have any suggestions for you yet. Check in and play a few games and try again later!";
		params.streamObjectName = "suggestions";
		params.feedletteClass = UserFeedlette.class;
		WebFeedView feed = startBasicFeed("Your Friend Suggestions", params);
		StandIn.await(() -> feed.isLoaded() && feed.getChildCount() > 0);

		assertNotNull(standIn.server.last("/get_suggested_users"));
		// isEmpty is true while size is 1, because the only row is the empty-text row, and it
		// holds exactly params.emptyText.
		assertTrue(feed.isEmpty());
		assertEquals(1, feed.size());
		assertEquals(List.of(params.emptyText), Screen.texts(feed.getChildAt(0)));
	}

	@Test
	public void failedRequestShowsTheFailedStateOnlyWhereNothingIsShown() {
		WebFeedView shown = startCheckinHistory();
		StandIn.await(() -> shown.isLoaded());
		// Stopping the server after the first feed has loaded makes every later request fail, both
		// the reload and the second screen's first load.
		standIn.server.stop();

		// a refresh that fails keeps the rows already shown
		shown.reload();
		// A fresh screen has no rows, so its failed load shows a single row that begins with Could
		// not load, and isLoaded stays false.
		WebFeedView failed = startCheckinHistory();
		StandIn.await(() -> failed.getChildCount() > 0 && Screen.texts(failed.getChildAt(0)).toString().startsWith("[Could not load"));
		assertEquals(1, failed.size());
		assertFalse(failed.isLoaded());
		// shown still has its three rows after the reload that was started before the second
		// screen's wait.
		assertEquals(3, shown.size());
	}
}
