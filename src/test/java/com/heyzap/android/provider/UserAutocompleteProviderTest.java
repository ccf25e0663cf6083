/*
 * Exercises the user search-suggestion provider from two sides. One test stores a batch of users
 * through addUsers, then reads the names the provider's query cursor lists for typed prefixes. The
 * other checks that populate asks the server for a user's people at most once a day per username.
 * The StandIn rule's server records every request, so requests() can count the autocomplete
 * fetches.
 */
package com.heyzap.android.provider;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.heyzap.android.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAutocompleteProviderTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** The names the search box lists for the typed text (selection "?" of searchable.xml). */
	private static List<String> suggested(String typed) {
		List<String> names = new ArrayList<String>();
		// The typed text goes both into the URI path and into the selection arguments. Only
		// SUGGEST_COLUMN_TEXT_1 is read, so each row counts by the name it shows, and
		// try-with-resources closes the cursor after the loop.
		try (Cursor cursor = new UserAutocompleteProvider().query(Uri.parse("content://search/" + typed), null, "?", new String[] {typed}, null)) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		}
		return names;
	}

	@Test
	public void suggestsEveryStoredUserWhoseUsernameOrNameStartsWithTheText() throws Exception {
		// more than one insert's batch of 200, one of them without a name
		JSONArray people = new JSONArray();
		// This makes usernames zed000 to zed204, zero-padded to three digits.
		for (int i = 0; i < 205; i++) {
			JSONObject user = new JSONObject().put("username", String.format("zed%03d", i));
			// Index 203 gets no name. The expectation for "zed2" below lists four names without
			// it, so a nameless user yields no row at all.
			people.put(i == 203 ? user : user.put("name", String.format("Zed Player %03d", i)));
		}
		UserAutocompleteProvider.addUsers(people, true, false);

		// "zed1" matches zed100 through zed199, which is exactly 100 users inside the first batch.
		assertEquals(100, suggested("zed1").size());
		assertEquals(List.of("Zed Player 200", "Zed Player 201", "Zed Player 202", "Zed Player 204"), suggested("zed2"));
		// Upper-case "ZED00" still matches zed000 to zed009, ten rows, so matching ignores case.
		assertEquals(10, suggested("ZED00").size());
		// A whole display name matches as a prefix of the name, while a word from the middle of a
		// name does not.
		assertEquals(List.of("Zed Player 007"), suggested("Zed Player 007"));
		assertEquals(List.of(), suggested("Player"));
		assertEquals(List.of(), suggested(""));
	}

	@Test
	public void fillsEachUsersPeopleFromTheServerOnceADay() throws Exception {
		UserAutocompleteProvider.populate(RuntimeEnvironment.getApplication(), "dora");
		StandIn.await(() -> requests() == 1);
		// A second call for the same username must not fetch again, while a call for a different
		// username must, so the count goes to 2 and not 3.
		UserAutocompleteProvider.populate(RuntimeEnvironment.getApplication(), "dora");
		UserAutocompleteProvider.populate(RuntimeEnvironment.getApplication(), "eve");
		StandIn.await(() -> requests() == 2);

		// a day later the first user's people are asked for again
		UserAutocompleteProvider.setLastPopulated("dora", System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1);
		UserAutocompleteProvider.populate(RuntimeEnvironment.getApplication(), "dora");
		StandIn.await(() -> requests() == 3);
		// This sleep gives a late extra request time to arrive before the check that the count
		// stayed at 3.
		Thread.sleep(300);
		assertEquals(3, requests());
	}

	private long requests() {
		// Only the autocomplete path is counted, so requests the rule's server records for other
		// paths never change the total.
		return standIn.server.requests().stream().filter(r -> r.path.equals("/get_autocomplete_users")).count();
	}
}
