/*
 * Loads a check-in history feed through WebFeedViewTest's helper. It then inserts a spinner row at
 * the top and removes it again, checking the adapter's items, its view types and the rows drawn
 * each time.
 */
package com.heyzap.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.adapter.FeedAdapter;
import com.heyzap.android.feedlette.CheckinFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GroupedSpinnerFeedlette;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedViewTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void insertRemoveAndViewTypesOnALoadedFeed() {
		WebFeedView feed = WebFeedViewTest.startCheckinHistory();
		// The test waits for both the load and the first laid-out rows before it reads the
		// adapter.
		StandIn.await(() -> feed.isLoaded() && feed.getChildCount() > 0);
		FeedAdapter adapter = feed.getFeedAdapter();
		// one view type per class, in the order the classes came: the loading row, then the
		// check-in and tip rows of the answer
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(2, adapter.getItemViewType(1));
		assertEquals(1, adapter.getItemViewType(2));

		// as FriendsTab puts a spinner on top while it updates, and takes it away after
		Feedlette spinner = new GroupedSpinnerFeedlette();
		feed.insert(spinner, 0);
		feed.setEmpty(false);
		// refresh makes the view redraw, and the wait ends once no layout is pending, so the rows
		// read below are the new ones.
		feed.refresh();
		StandIn.await(() -> !feed.isLayoutRequested());
		assertEquals(4, feed.size());
		assertSame(spinner, adapter.getItem(0));
		// The spinner's class is the third one the adapter has seen, so it gets type 3, and the
		// earlier classes keep their numbers.
		assertEquals(3, adapter.getItemViewType(0));
		assertEquals("Bob Gamer just checked in", Screen.texts(feed.getChildAt(1)).get(0));

		feed.remove(spinner);
		feed.refresh();
		StandIn.await(() -> !feed.isLayoutRequested());
		assertEquals(3, feed.size());
		assertTrue(adapter.getItem(0) instanceof CheckinFeedlette);
		// After the removal the check-in row is back at position 0 with its type 1 unchanged.
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals("Bob Gamer just checked in", Screen.texts(feed.getChildAt(0)).get(0));
		assertFalse(feed.isEmpty());
	}
}
