/*
 * Shows a paged list of players for one game, loaded into a WebFeedView from
 * "/in_game_api/pwf/players" up to 100 items per page, with a load-more button and a scaled
 * 50-unit spacer footer. The game is a required "game" extra. The request carries the game
 * package, an optional stream_owner and a flag when the game is not installed. Rows are built by
 * the inner feedlette factory, and the feed reloads when the logged-in user changes or a refresh
 * is requested.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.PlayFriendsDividerFeedlette;
import com.heyzap.android.feedlette.PlayFriendsUserFeedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayFriendsPlayTab extends HeyzapActivity {

    private Game game;
	private WebFeedView feedView;
	private String streamOwner;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        game = getIntent().getParcelableExtra("game");

        // Make sure we've got a game
        if (game == null) {
            // Fails fast rather than building the request below without a game package.
            throw new RuntimeException("Game is null!");
        }
        
        streamOwner = getIntent().getStringExtra("stream_owner");

        feedView = new WebFeedView(this);
        feedView.initializeLoadMoreButton();       
        
        FrameLayout spacerFrame = new FrameLayout(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, Utils.getScaledSize(50));
        spacerFrame.setLayoutParams(layoutParams);
        
        feedView.addFooterView(spacerFrame);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("game_context_package", game.getPackageName());

        if (streamOwner != null) {
        	map.put("stream_owner", streamOwner);
        }
        
        // Lets the server know the player does not have the game installed.
        if (!game.isInstalled()) {
        	map.put("game_not_installed", "true");
        }        

        feedView.setFeedletteFactory(new PlayFriendsFeedletteFactory());
        feedView.setStreamObjectName("stream");
        feedView.setItemsPerPage(100);

        feedView.load("/in_game_api/pwf/players", new HeyzapRequestParams(map));
        addContentView(feedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    public void onLoggedInUserChange() {
        feedView.reload();
    }
    
    @Override
    public int getMenuOptions() {
    	// Adds flag 8 to whatever menu option bits the parent class enables.
    	int menu = 8;
        
        return super.getMenuOptions() | menu;
    }

    @Override
    public void onRefresh() {
	    feedView.reload();
    };
    
    public class PlayFriendsFeedletteFactory extends FeedletteFactory {

		@Override
		public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse) {
			
			// A shallow game is filled from the "game" object of the full response; a JSON error
			// is ignored, so rows keep the shallow game.
			if (!game.isServerDataLoaded()) {
				// we have a shallow game object, so try to populate it using full response
				try {
					game = Game.createOrUpdate(fullResponse.getJSONObject("game"));
				} catch (JSONException e) {}
			}
			
			try {
				// Items with action "divider" become dividers, other actions go to the base
				// factory, and items with no action become player rows tied to this game. A JSON
				// error falls back to the base factory.
				if (jobj.has("action")) {
					if (jobj.getString("action").equals("divider")) {
						return new PlayFriendsDividerFeedlette(jobj);
					}
					
					return super.getFeedlette(jobj, fullResponse);
				}
				else {
					return new PlayFriendsUserFeedlette(jobj, game);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return super.getFeedlette(jobj, fullResponse);
		}
    	
    }
   
}
