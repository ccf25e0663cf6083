/*
 * Shows the games a viewer can play together with the user passed in the "user" extra. onCreate
 * sets up a WebFeedView with the feedlette class, the activity each click opens and the extras
 * that click sends, then loads it from a server path with the other user's username as
 * "other_user". The response listener only logs an analytics event when the list is empty;
 * onRefresh reloads the same feed.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameSimpleFeedlette;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.WebFeedView;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UsersPlayFriendsGames extends HeyzapActivity {
	private WebFeedView feed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_feed);

		// The intent must carry extras with a "user" parcelable; its display name and username are
		// read with no null check.
		final Bundle extras = getIntent().getExtras();
		User user = (User) extras.getParcelable("user");

		showHeaderBar();
		showTitleBar("Play with " + user.getDisplayName());

		this.feed = (WebFeedView) findViewById(R.id.game_list);
		this.feed.setStreamObjectName("games");
		this.feed.setFeedletteClass(GameSimpleFeedlette.class);
		this.feed.setClickIntentClass(PlayFriendsNetworkSelector.class);

		// Each clicked game opens PlayFriendsNetworkSelector with the other user's username under
		// "stream_owner".
		Bundle clickExtra = new Bundle();
		clickExtra.putString("stream_owner", user.getUsername());
		this.feed.setOnClickExtras(clickExtra);
		this.feed.setEmptyLoadedText("You don't play any multiplayer games");

		this.feed.setSaveEnabled(true);
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("other_user", user.getUsername());

		// An "emptyStateText" extra, when present, replaces the default empty-list text set above.
		String emptyStateText = extras.getString("emptyStateText");
		if(emptyStateText != null)
			this.feed.setEmptyLoadedText(emptyStateText);
		this.feed.setOnResponseListener(new WebFeedView.OnResponseListener(){
			@Override
			public void onResponse(JSONObject response) {
				// The list counts as filled only when "games" exists and is non-empty; a missing
				// key or an empty array logs the event, and a JSON error is only printed.
				try {
					boolean good = false;
					if (response.has("games")) {
						JSONArray games = response.getJSONArray("games");
						if (games.length() != 0) {
							good = true;
						}
					}
					if (!good) {
						Analytics.event("UsersPlayFriendsGames-loaded-empty");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		this.feed.load("/in_game_api/pwf/get_games_to_play_together", params);
	}

	@Override
	public void onRefresh() {
		this.feed.reload();
	}
}
