/*
 * Covers three Utils helpers: relative times measured against the server clock kept in a static
 * field, the minutes-elapsed check behind refreshes, and the query parameters added to web page
 * URLs.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.heyzap.android.net.HeyzapResponseHandler;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void timesAgoOfServerTimestampsAreMeasuredAgainstTheServerClock() {
		Time before = HeyzapResponseHandler.serverTimeNow;
		try {
			Time server = new Time();
			server.parse3339("2012-06-01T12:00:00.000-07:00");
			// getRelativeTime measures against this static server time, not the device clock, so
			// the test sets it and restores the old value in finally.
			HeyzapResponseHandler.serverTimeNow = server;

			assertEquals("1 hour ago", Utils.getRelativeTime("2012-06-01T11:00:00-07:00"));
			// Both are the same instant as 11:00 at -07:00: 18:00 UTC, and 10:00 at -08:00. That
			// is one hour before the server time.
			assertEquals("1 hour ago", Utils.getRelativeTime("2012-06-01T18:00:00Z"));
			assertEquals("1 hour ago", Utils.getRelativeTime("2012-06-01T10:00:00-08:00"));
			assertEquals("2 days ago", Utils.getRelativeTime("2012-05-30T10:00:00-07:00"));
			// Thirty seconds back gives "0 minutes ago", so partial minutes are dropped.
			assertEquals("0 minutes ago", Utils.getRelativeTime("2012-06-01T11:59:30-07:00"));
		} finally {
			HeyzapResponseHandler.serverTimeNow = before;
		}
	}

	@Test
	public void aRefreshIsDueOnlyOnceTheGivenMinutesHavePassed() {
		// the tabs keep their last refresh as a Time set to now
		Time lastRefresh = new Time();
		lastRefresh.setToNow();
		// The refresh is six minutes back, so it is older than 5 and 5.5 minutes but not older
		// than 6.5 or 10, which shows fractional minutes count.
		lastRefresh.set(lastRefresh.toMillis(true) - 6 * 60 * 1000);

		assertTrue(Utils.olderThanXMinutes(lastRefresh, 5D));
		assertTrue(Utils.olderThanXMinutes(lastRefresh, 5.5));
		assertFalse(Utils.olderThanXMinutes(lastRefresh, 6.5));
		assertFalse(Utils.olderThanXMinutes(lastRefresh, 10.0));
	}

	@Test
	public void webPageUrlsCarryTheAppsParameters() {
		String url = Utils.augmentUrlString("http://pages.example/players/android-35");
		assertTrue(url, url.startsWith("http://pages.example/players/android-35?"));
		assertTrue(url, url.contains("platform=android"));
		assertTrue(url, url.contains("package_version=3014000"));
		// No parameter may be added with a null value, and no trailing ampersand may be left.
		assertFalse(url, url.contains("null") || url.endsWith("&"));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("game", "Space Racer");
		url = Utils.augmentUrlString("http://pages.example/players?page=2", params);
		// A URL that already has a query gets the new parameters after & instead of ?, and values
		// are form-encoded, so a space becomes +.
		assertTrue(url, url.startsWith("http://pages.example/players?page=2&"));
		assertTrue(url, url.contains("game=Space+Racer"));
		assertTrue(url, url.contains("platform=android"));
	}
}
