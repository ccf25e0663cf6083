/*
 * Shows a paged list of Facebook friends who can be invited to play the game passed in the
 * launching intent. When onResume finds the current user is not registered with Facebook
 * connected, it starts a Facebook login once; success loads the feed, while error or cancel sends
 * the parent tab host back to its first tab. An inner factory turns each feed item into a row: a
 * "divider" action gives a divider row, other actions go to the base factory, and items with no
 * action become user rows tied to the game. onActivityResult hands results to the login object so
 * it can finish authorization.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.PlayFriendsDividerFeedlette;
import com.heyzap.android.feedlette.PlayFriendsUserFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayFriendsFacebookTab extends HeyzapActivity{
	private WebFeedView feedView;
	/**
	 * Stops onResume from launching a second login while one is under way; the success, error and
	 * cancel callbacks clear it, but onClick does not.
	 */
	private boolean showingFacebookLogin;
	private Game game;
	FacebookLogin facebookLogin;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The game is required by the request parameters and by every user row, so a missing extra
		// fails at once.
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
		feedView.setFeedletteFactory(new PlayFriendsFeedletteFactory());
		feedView.setStreamObjectName("invitables");
		addContentView(feedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void onResume(){
		super.onResume();

		// onResume runs each time the tab comes back, so a connected user gets the feed loaded
		// again on every return.
		if(CurrentUser.isRegistered() && CurrentUser.get().isFacebookConnected()){
			loadFeed();
		}else if(!showingFacebookLogin){
			showingFacebookLogin = true;
			doFacebookConnect();
		}
	}

	private void loadFeed(){
		// Asks for invitables in the context of this game's package, including internal entries.
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("game_context_package", game.getPackageName());
		requestParams.put("include_internal", "true");
		feedView.load("play_invite_facebook", new HeyzapRequestParams(requestParams));
	}

	private void doFacebookConnect() {
		facebookLogin = new FacebookLogin(this) {

			@Override
			public void onFacebookLogin(boolean created_new) {
				Analytics.event("play-friends-facebook-registration-success");
				// The feed is loaded before the flag is cleared, so a resume in between cannot
				// start another login.
				loadFeed();
				showingFacebookLogin = false;
			}

			@Override
			public void onClick() {
				Analytics.event("play-friends-facebook-registered-begin");
			}

			@Override
			public void onError() {
				showingFacebookLogin = false;
				Analytics.event("play-friends-facebook-registration-error");
				// On error or cancel the tab has nothing to show, so control moves to the first
				// tab.
				switchToAnotherTab();


			}

			@Override
			public void onCancel() {
				super.onCancel();
				showingFacebookLogin = false;
				Analytics.event("play-friends-facebook-registered-cancel");
				switchToAnotherTab();
			}
		};

		facebookLogin.launchFacebookConnect();
	}

	private void switchToAnotherTab(){
		// The parent activity must be a PlayFriendsNetworkSelector; the cast throws
		// ClassCastException otherwise.
		PlayFriendsNetworkSelector ns = (PlayFriendsNetworkSelector)getParent();
		TabHost th = ns.getTabHost();
		th.setCurrentTab(0);
	}

	public int getMenuOptions(){
		int result = super.getMenuOptions();
		// ORs in the refresh bit and keeps every option the base class returns.
		result = result | MENU_REFRESH;
		return result;
	}

	public void onLoggedInUserChange(){
		feedView.reload();
	}

	@Override
	public void onRefresh() {
		feedView.reload();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results can arrive before any login was started, when facebookLogin is still null.
		if (facebookLogin != null) {
			facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	public class PlayFriendsFeedletteFactory extends FeedletteFactory{
        public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse){
            Feedlette feedlette = null;
            try{
                // Items without an "action" key are treated as users.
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
                e.printStackTrace();
                feedlette = super.getFeedlette(jobj, fullResponse);
            }
            return feedlette;
        }
    }
}
