/*
 * Shows a list of the user's friends to invite to the game passed in the launching intent, loaded
 * from the pwf friends endpoint as soon as the activity is created. Each item goes through an
 * inner factory: a "divider" action gives a divider row, other actions go to the base factory, and
 * items with no action become user rows tied to the game. Refresh and a logged-in user change both
 * reload the same request.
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

public class PlayFriendsInviteTab extends HeyzapActivity{
	private WebFeedView feedView;
	private Game game;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A missing game fails at once, because every user row is built with it.
		game = (Game)getIntent().getParcelableExtra("game");
		if(game == null){
			throw new RuntimeException("Game is null!");
		}

		feedView = new WebFeedView(this);
		feedView.initializeLoadMoreButton();
		// An empty footer, Utils.getScaledSize(50) high, leaves blank space after the list rows.
		FrameLayout spacer = new FrameLayout(this);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Utils.getScaledSize(50));
		spacer.setLayoutParams(p);
		feedView.addFooterView(spacer);

		HashMap<String, String> requestParams = new HashMap<String, String>();
		// The for_pwf flag is the only parameter sent with the friends request.
		requestParams.put("for_pwf", "true");
		feedView.setFeedletteFactory(new PlayFriendsFeedletteFactory());
		feedView.setStreamObjectName("stream");
		// Loading happens once here; later updates come only from reload in onRefresh or
		// onLoggedInUserChange.
		feedView.load("/in_game_api/pwf/friends", new HeyzapRequestParams(requestParams));
		addContentView(feedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void onLoggedInUserChange(){
		feedView.reload();
	}

	public int getMenuOptions(){
		int result = super.getMenuOptions();
		// ORs in the refresh bit and keeps the base options.
		result = result | MENU_REFRESH;
		return result;
	}

	@Override
	public void onRefresh() {
		feedView.reload();
	}
	
	public class PlayFriendsFeedletteFactory extends FeedletteFactory{
        public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse){
            Feedlette feedlette = null;
            try{
                // Items with no "action" key become user rows.
                if(jobj.has("action")){
                	if(jobj.getString("action").equals("divider")){
                		feedlette = new PlayFriendsDividerFeedlette(jobj);
                	}else{
                		feedlette = super.getFeedlette(jobj, fullResponse);
                	}
                }else{
                    feedlette = new PlayFriendsUserFeedlette(jobj, game);
                }
            }catch (JSONException e){
                // If reading "action" fails, the item falls back to the base factory rather than
                // being dropped.
                e.printStackTrace();
                feedlette = super.getFeedlette(jobj, fullResponse);
            }
            return feedlette;
        }
    }
}
