/*
 * Shows a feed of the players of one game. The feed is loaded from "get_players" using the game's
 * package name from the launching Intent. Refresh and a change of logged-in user reload the feed.
 * Add-friends opens AddFriends for a registered user. Otherwise it asks the user to log in, and
 * onLoginComplete calls onAddFriends again.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Callback;
import com.heyzap.android.view.WebFeedView;

import java.util.ArrayList;

public class Players extends HeyzapActivity {
	
	/**
	 * Given to login() and matched in onLoginComplete to retry the add-friends step. ADD_FRIENDS
	 * below matches the AddFriends result in onActivityResult.
	 */
	private static final int ADD_FRIENDS_LOGIN = 41;
	private static final int ADD_FRIENDS = 21;
	
	private WebFeedView playersFeed;
	
	@Override
	public int getMenuOptions(){
		// The bitwise OR adds refresh and search to whatever options HeyzapActivity already
		// enables.
		return super.getMenuOptions() 
				| MENU_REFRESH
				| MENU_SEARCH;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.players);
        showHeaderBar();
        setAnalyticsName("players");
        
        // The extras must hold a Game under "game". Without it, reading its package name below
        // throws.
        Game game = this.getIntent().getExtras().getParcelable("game");
        
        playersFeed = (WebFeedView) this.findViewById(R.id.feed);
        playersFeed.setStreamObjectName("players");
        playersFeed.setFeedletteClass(UserFeedlette.class);
        // The server filters players by the game package, sent as "for_game_package".
        playersFeed.load("get_players", new HeyzapRequestParams("for_game_package", game.getPackageName()));
        
        Analytics.eventWithUserState("players");
       
        
    }
    
    
    public void setFeedSource(String source){
    	
    }
    
    
    
    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onLoggedInUserChange(){
		// When the user changes, the feed is cleared before it reloads. A plain refresh calls
		// reload() only.
		playersFeed.clearAndReload();
	}
    
	@Override
	public void onRefresh(){
		playersFeed.reload();
	}
	
	@Override
	public void onLoginComplete(int requestCode, int resultCode){
		if(requestCode == ADD_FRIENDS_LOGIN){
			// onAddFriends checks registration again. If the user is now registered it opens
			// AddFriends, otherwise it asks for login again.
			onAddFriends(null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result code from AddFriends, including a cancel, refreshes the feed and logs the
		// event.
		if(requestCode == ADD_FRIENDS){
			onRefresh();
			Analytics.event("games-tab-add-friends-login-success");
		}
		// super runs for every request code, ADD_FRIENDS included, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAddFriends(View v){
		if(CurrentUser.isRegistered()){
			Intent i = new Intent(Players.this, AddFriends.class);
			Players.this.startActivityForResult(i, ADD_FRIENDS);
		} else {
			login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
			Analytics.event("games-tab-add-friends-clicked");
		}
	}
	
	public static ArrayList<Callback<Players>> afterResume = new ArrayList<Callback<Players>>();
}
