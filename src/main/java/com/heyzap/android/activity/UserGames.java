/*
 * Shows the games of the user parcelled in the intent as two toggled feeds: all games checked into
 * and games the user is boss of. Each feed is filtered by that user's username and has its own
 * empty-state message. The feeds reload on refresh and on a change of logged-in user. The
 * add-friends action sends unregistered users through login first and resumes after the login
 * completes.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Callback;
import com.heyzap.android.view.FeedToggleView;

import java.util.ArrayList;
import java.util.HashMap;

public class UserGames extends HeyzapActivity {

	/**
	 * ADD_FRIENDS marks the return from AddFriends, which triggers a reload. ADD_FRIENDS_LOGIN
	 * marks a login started by onAddFriends, after which the action is retried.
	 */
	private static final int ADD_FRIENDS = 21;
	private static final int ADD_FRIENDS_LOGIN = 41;
	FeedToggleView feedToggle;

	@Override
	public int getMenuOptions() {
		return super.getMenuOptions() | 0x108;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_tab);
		showHeaderBar();
		setAnalyticsName("games-history");

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		User forUser = (User) extras.getParcelable("user");
		showTitleBar(String.format("%s's Games", forUser.getDisplayName()));

		feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
		feedToggle.setSource("get_games", "games");
		feedToggle.setClickIntentClass(GameDetails.class);

		// The same label string, for example "All (12)", is passed to showFeed below to pick the
		// initial tab.
		String tabName = String.format("All (%d)", forUser.getGamesPlayingCount());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("for_username", forUser.getUsername());
		feedToggle.addToggle(tabName,
				GameFeedlette.class,
				"you",
				params,
				R.layout.search_empty_state,
				String.format("%s has not checked in to any games.", forUser.getDisplayName())
		);

		HashMap<String, String> bossParams = new HashMap<String, String>();
		bossParams.put("for_username", forUser.getUsername());
		feedToggle.addToggle(String.format("Boss (%d)", forUser.getBossCount()),
				GameFeedlette.class,
				"mayorships",
				bossParams,
				R.layout.search_empty_state,
				String.format("%s is not the boss of any games.", forUser.getDisplayName())
		);

		feedToggle.showFeed(tabName);
		Analytics.eventWithUserState("games-tab");
	}

	public void setFeedSource(String feedName) {
		feedToggle.showFeed(feedName);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onLoggedInUserChange() {
		feedToggle.clearAndReload();
	}

	@Override
	public void onRefresh() {
		feedToggle.reload();
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		if (requestCode == ADD_FRIENDS_LOGIN) {
			// Passing null is fine because onAddFriends does not read the view. Registration is
			// checked again there, so a login that did not register the user prompts once more.
			onAddFriends(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_FRIENDS) {
			// Reloads for any result code, not only RESULT_OK.
			onRefresh();
			Analytics.event("games-tab-add-friends-login-success");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onAddFriends(View view) {
		if (CurrentUser.isRegistered()) {
			Intent i = new Intent(this, AddFriends.class);
			startActivityForResult(i, ADD_FRIENDS);
		} else {
			login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
			Analytics.event("games-tab-add-friends-clicked");
		}
	}
	public static ArrayList<Callback<UserGames>> afterResume = new ArrayList<Callback<UserGames>>();
}
