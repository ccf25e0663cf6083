/*
 * Covers friend search along three paths: a search intent that queries the server by name, the
 * hub's start filling the suggestion provider from the server's autocomplete list, and a picked
 * suggestion for a followed user that leads through FriendSearch to that user's profile. The
 * suggestions helper follows the same path the search box does: FriendSearch's manifest meta-data
 * names a searchable XML file, and that file's authority and selection build the content query.
 * InitializationManager keeps static state, so the test resets it to stop a hub built in an
 * earlier test from suppressing the refresh.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.User;
import com.heyzap.android.provider.UserAutocompleteProvider;
import com.heyzap.android.util.InitializationManager;

import java.lang.reflect.Field;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendSearchTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheUsersFoundForTheQuery() {
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), FriendSearch.class)
				.putExtra(SearchManager.QUERY, "bo");
		FriendSearch screen = Robolectric.buildActivity(FriendSearch.class, search).setup().get();
		StandIn.await(() -> Screen.texts(screen).contains("Bob Gamer"));
		assertEquals("bo", standIn.server.last("/find_friends_by_name").params.get("q"));
	}

	/** The suggestions the search box asks FriendSearch's searchable configuration's provider for. */
	private static Cursor suggestions(String typed) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName friendSearch = new ComponentName(app, FriendSearch.class);
		// The android.app.searchable meta-data entry holds the resource id of FriendSearch's
		// searchable XML.
		int config = app.getPackageManager().getActivityInfo(friendSearch, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
		XmlResourceParser xml = app.getResources().getXml(config);
		// Skips the prolog events until the first start tag, which is the root searchable element
		// whose attributes are read below. The loop body is empty because next() itself advances
		// the parser.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
		String selection = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestSelection");
		Uri suggestions = new Uri.Builder().scheme("content").authority(authority)
				.appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(typed).build();
		return app.getContentResolver().query(suggestions, null, selection, new String[] {typed}, null);
	}

	@Test
	public void theHubsStartFillsASignedInUsersSuggestionsFromTheServer() throws Exception {
		standIn.signIn();
		// the initializers run at most once a minute, and an earlier test's hub may have run them
		Field lastAttempt = InitializationManager.class.getDeclaredField("lastAttempt");
		lastAttempt.setAccessible(true);
		lastAttempt.set(null, 0L);
		Robolectric.buildActivity(CheckinHub.class).setup();
		// The test first waits for the autocomplete fetch and then polls the provider, because
		// storing the fetched users follows the request asynchronously.
		StandIn.await(() -> standIn.server.last("/get_autocomplete_users") != null);
		StandIn.await(() -> {
			// Try-with-resources closes each cursor the poll opens. Checked exceptions from the
			// query are rethrown as AssertionError so the lambda can surface them.
			try (Cursor cursor = suggestions("ca")) {
				return cursor.moveToFirst() && "Cara Quest".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void aSuggestionOfAFollowedUserOpensTheProfile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Registers bob through UserAutocompleteProvider.followUser, so the provider has a
		// followed user whose name matches the query "bo".
		UserAutocompleteProvider.followUser(User.createOrUpdate(new JSONObject("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\"}")));

		// what the search box does with FriendSearch's searchable configuration: ask the provider it
		// names for suggestions, then hand the picked one to FriendSearch
		ComponentName friendSearch = new ComponentName(app, FriendSearch.class);
		Cursor cursor = suggestions("bo");
		assertTrue(cursor.moveToFirst());
		assertEquals("Bob Gamer", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The search box hands this column back as EXTRA_DATA_KEY. The test copies it through
		// without reading it, and FriendSearch must turn it into the profile link checked below.
		String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
		cursor.close();
		Intent picked = new Intent(Intent.ACTION_SEARCH).setComponent(friendSearch).putExtra(SearchManager.QUERY, "bo")
				.putExtra(SearchManager.EXTRA_DATA_KEY, data);

		FriendSearch screen = Robolectric.buildActivity(FriendSearch.class, picked).setup().get();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Uri.parse("heyzap://user/bob"), open.getData());
		ComponentName target = open.resolveActivity(app.getPackageManager());
		assertEquals(UserProfile.class.getName(), target.getClassName());
		UserProfile profile = Robolectric.buildActivity(UserProfile.class, open.setComponent(target)).setup().get();
		StandIn.await(() -> Screen.texts(profile.getWindow().getDecorView()).contains("Bob Gamer"));
	}
}
