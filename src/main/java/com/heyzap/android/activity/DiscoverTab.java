/*
 * Shows a discovery feed of suggested games from the get_games_discovery endpoint, or passes a
 * search launch on to GameSearch. onCreate sets up a WebFeedView whose transformer drops installed
 * games and moves the first game with a banner to the top. Its response listener shows the action
 * bar's info button only when games came back. The static isActive flag is set in onResume and
 * cleared in onPause, and it gates every rebuild of the action bar, which lives in the parent
 * activity. Adding friends sends unregistered users through login first, then opens AddFriends,
 * with request codes linking the callbacks.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.SuggestedGameFeedlette;
import com.heyzap.android.feedlette.SuggestedGameHeaderFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.WebFeedView;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DiscoverTab extends TabChildActivity {
	
	/**
	 * Static, so every instance shares it; true only between onResume and onPause, and
	 * updateActionButtons does nothing while it is false.
	 */
	private static boolean isActive = false;
	
	private WebFeedView feed;
	private boolean infoButtonVisible = true;
	
	/**
	 * Request codes: ADD_FRIENDS marks the AddFriends activity result, ADD_FRIENDS_LOGIN marks the
	 * login started from onAddFriends.
	 */
	private static final int ADD_FRIENDS = 21;
	private static final int ADD_FRIENDS_LOGIN = 41;

	public int getMenuOptions()
	{
		// Refresh is always offered and add friends only for registered users; both are merged
		// with the parent's flags by bitwise OR.
		int options = MENU_REFRESH;
		
		if (CurrentUser.isRegistered())
		{
			options |= MENU_ADD_FRIENDS;
		}
				
		return (super.getMenuOptions() | options);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		 // A search launched on this tab is handed to GameSearch with all its extras, and this
		 // activity finishes without building the feed.
		 if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			 Intent i = new Intent(this, GameSearch.class);
			 i.setAction(Intent.ACTION_SEARCH);
			 i.putExtras(intent);
			 startActivity(i);
			 finish();
		 }
		 else {
			setContentView(R.layout.discover_tab);
			
			feed = (WebFeedView)findViewById(R.id.feed);
			
			WebFeedViewParams params = new WebFeedViewParams();
			params.endpoint = "get_games_discovery";
			params.firstFeedletteClass = SuggestedGameHeaderFeedlette.class;
			params.feedletteClass = SuggestedGameFeedlette.class;
			params.streamObjectName = "games";
        	
        	params.urlParams.put("stream_type", "popular");
        	
        	// Installed package names are sent comma-joined as a compressible apps parameter; a
        	// null or empty list sends none, and an IOException from compression is swallowed so
        	// the load still goes ahead.
        	List<String> packages = com.heyzap.android.model.Package.getInstalledPackages();
			if (packages != null)
			{
        		try
				{
        			if (packages.size() > 0)
					params.urlParams.putCompressable("apps", TextUtils.join(",", packages));
				}
        		catch (IOException e)
				{
				}
			}
        	
        	feed.setOnResponseListener(new WebFeedView.OnResponseListener(){

				public void onResponse(JSONObject jobj) {
					try {
						// The info button is shown only when the response's games array is
						// non-empty; a missing array is only logged.
						int count = jobj.getJSONArray("games").length();
						setInfoButtonVisibility(count != 0);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
        	
        	feed.setParamTransformer(new WebFeedView.StreamTransformer(){

				@Override
				public JSONArray transformStream(JSONArray stream, int offset)
						throws JSONException {
					List<JSONObject> tempStream = new LinkedList<JSONObject>();
					
					boolean foundBanner = false;
					int count_user = 0;
					int count_game = 0;
										
					// Installed games are skipped, and the first remaining game with a banner goes
					// to the front while the rest keep their order; for example A (no banner), B
					// (banner), C (banner) becomes B, A, C.
					for (int i = 0; i < stream.length(); i++) {
						JSONObject obj = stream.getJSONObject(i);
						Game game = Game.createOrUpdate(obj);
						
						// Don't show a game that you've installed
						if (game.isInstalled())
							continue;
						
						if (game.getReasonType().equals("game")) {
							count_game++;
						}
						
						if (game.getReasonType().equals("user")) {
							count_user++;
						}
						
						if (!foundBanner && game.getBannerUrl() != null) {
							tempStream.add(0, obj);
							foundBanner = true;
						}
						else {
							tempStream.add(obj);
						}
					}
					
					JSONArray betterStream = new JSONArray();
					
					for (JSONObject obj : tempStream) {
						betterStream.put(obj);
					}
					
					// Analytics fire only for the first page; count is the raw stream length
					// before installed games were removed, while the user and game counts cover
					// only the kept games.
					if (offset == 0) {
						int count = stream.length();
						if (count == 0) {
							Analytics.event("discovery-tab-no-results");
						} else {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("discovery-results", String.valueOf(count));
							params.put("discovery-results-user", String.valueOf(count_user));
							params.put("discovery-results-game", String.valueOf(count_game));
							params.put("with-header", String.valueOf(foundBanner));
							Analytics.event("discovery-tab-with-results", params);
						}	
					}
					
					return betterStream;
				}
        		
        	});
        	
        	feed.setEmptyLoadedResource(R.layout.discovery_empty);
			feed.load(params);
			
			Analytics.eventWithUserState("discover-tab");
		}
	}
	
	public void onResume()
	{		
		super.onResume();
	
		isActive = true;
		
		// Reloads when the feed holds nothing and the user is registered.
		if (feed.isEmpty() && CurrentUser.isRegistered()) {
			this.onRefresh();
		}
		
		updateActionButtons();
	}
	
	public void setInfoButtonVisibility(boolean visible) {
		infoButtonVisible = visible;
		updateActionButtons();
	}
	
	public void updateActionButtons() {
		if (isActive) {
			// The action bar belongs to the parent activity, so it is cleared and rebuilt on each
			// call: menu, notifications, then the info button if allowed.
			final ActionBarView actionBar = (ActionBarView)getParent().findViewById(R.id.action_bar);
	        actionBar.clearActionButtons();
	        actionBar.addMenuButton(this);
	        actionBar.addNotificationsButton();
	        if (infoButtonVisible) {
	        	actionBar.addActionButton(R.drawable.ic_info, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(DiscoverTab.this, DiscoverInstructions.class);
						startActivity(i);
					}
				});
	        }		
		}
	}
	
	public void onLoggedInUserChange()
	{
		feed.clearAndReload();
	}
	
	@Override
	public void onPause()
	{		
		super.onPause();
		
		isActive = false;
	}
	
	public void onRefresh() {
		feed.reload();
	}
	
	public void onLoginComplete(int requestCode, int resultCode)
	{
		// A login started by onAddFriends retries it, which now opens AddFriends if the user
		// became registered.
		if (requestCode == DiscoverTab.ADD_FRIENDS_LOGIN)
		{
			onAddFriends(null);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Refreshes after AddFriends returns, whatever the result code.
		if (requestCode == DiscoverTab.ADD_FRIENDS)
		{				
				onRefresh();
				Analytics.event("games-tab-add-friends-login-success");
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onAddFriends(View v)
	{
		if (CurrentUser.isRegistered())
		{
			Intent i = new Intent(this, AddFriends.class);
	        startActivityForResult(i, ADD_FRIENDS);
        }
		else
		{
			login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
			Analytics.event("games-tab-add-friends-clicked");
		}
	}
}
