package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.dialog.FacebookContactsDialog;
import com.heyzap.android.feedlette.ChallengesDividerFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.LeaderboardUserFeedlette;
import com.heyzap.android.feedlette.PeopleTabPlayersFeedletteFactory;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.AddFriendsView;
import com.heyzap.android.view.FeedToggleView;
import com.heyzap.android.view.WebFeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Tab with three feeds in a FeedToggleView. The toggle titles "Challenges", "Play Friends" and
 * "Add Friends" are the keys passed to showFeed.
 */
public class PeopleTab extends TabChildActivity {
	FeedToggleView feedToggle;
	private static final int ADD_FRIENDS_LOGIN = 41;
	private AddFriendsView feedView;
	private FacebookLogin facebookLogin;

	@Override
	public int getMenuOptions() {
		// Adds the refresh option
		return super.getMenuOptions() | MENU_REFRESH;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A search intent is forwarded to FriendSearch with the same extras, and this activity
		// finishes without building its views. feedToggle and feedView stay null in that case.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent i = new Intent(this, FriendSearch.class);
			i.setAction(Intent.ACTION_SEARCH);
			i.putExtras(intent);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.people_tab);
			feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
			feedToggle.setSource("get_people", "people");

			// 'Challenges' feed
			WebFeedView challengesFeed = new WebFeedView(this);
			challengesFeed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			challengesFeed.setFeedletteFactory(new LeaderboardsFeedletteFactory());
			challengesFeed.setLoadParams("/in_game_api/leaderboard/challenges_list", null);
			challengesFeed.setStreamObjectName("stream");
			// Challenges loads 100 items per page; the other feeds keep the WebFeedView default.
			challengesFeed.setItemsPerPage(100);
	        challengesFeed.setEmptyLoadedResource(R.layout.play_friends_empty_state);
	        feedToggle.addToggle("Challenges",challengesFeed);
	        
	        // 'Play Friends' feed
			WebFeedView playersFeed = new WebFeedView(this);
			playersFeed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			playersFeed.setFeedletteFactory(new PeopleTabPlayersFeedletteFactory());
			playersFeed.setLoadParams("/in_game_api/pwf/friend_players", null);
			playersFeed.setStreamObjectName("stream");
	        playersFeed.setEmptyLoadedResource(R.layout.play_friends_empty_state);
	        feedToggle.addToggle("Play Friends",playersFeed);

			// 'Add Friends' feed 
			feedView = new AddFriendsView(this);

			feedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			// After a Facebook login, the Add Friends view fetches the user's Facebook friends.
			facebookLogin = new FacebookLogin(this) {
				public void onFacebookLogin(boolean alreadyRegistered) {
					feedView.fetchFacebook();
				}
			};

			feedView.onCreate(facebookLogin, false, false);
			feedToggle.addToggle("Add Friends", feedView);

			// Unregistered users, and users already following someone, start on Challenges.
			if(CurrentUser.isRegistered() && CurrentUser.get().getFollowingCount() < 1) {
				// Don't start off with "Challenges" active
				feedToggle.showFeed("Add Friends");
			} else {
				feedToggle.showFeed("Challenges");
			}
		}
	}

	/**
	 * Items with "divider_text" become dividers whose "See all" opens the Leaderboards challenges
	 * tab for that level. All other items need game_package, game_icon and challenge.level id and
	 * name. A missing key falls back to the base factory.
	 */
	public class LeaderboardsFeedletteFactory extends FeedletteFactory {
		public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse) {
			try {
				if(jobj.has("divider_text")) {
					final String levelId = jobj.getString("level_id");
					final String gamePackage = jobj.getString("game_package");
					ChallengesDividerFeedlette divider = new ChallengesDividerFeedlette(jobj);
					divider.setActionText("See all");
					divider.setActionListener(new View.OnClickListener(){
						public void onClick(View v) {
							Intent i = new Intent(PeopleTab.this, Leaderboards.class);
							i.putExtra("level", levelId);
							i.putExtra("game_context_package", gamePackage);
							i.putExtra("tab", "challenges");
							startActivity(i);
						}

					});
					return divider;
				} else {
					String gamePackage = jobj.getString("game_package");
					String gameIcon = jobj.getString("game_icon");
					JSONObject challenge = jobj.getJSONObject("challenge");
					JSONObject tier = challenge.getJSONObject("level");
					String levelId = tier.getString("id");
					String levelName = tier.getString("name");
					LeaderboardUserFeedlette userFeedlette = new LeaderboardUserFeedlette(jobj, levelId, levelName, true);
					Game game = new Game(gamePackage);
					game.setIconUrl(gameIcon);
					userFeedlette.setGame(game);
					return userFeedlette;
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			return super.getFeedlette(jobj, fullResponse);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		// The action bar belongs to the parent tab activity, so this activity needs a parent.
		ActionBarView actionBar = (ActionBarView) getParent().findViewById(R.id.action_bar);
		actionBar.clearActionButtons();

		actionBar.addMenuButton(this);
		actionBar.addNotificationsButton();
		actionBar.addSearchButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});


		Analytics.eventWithUserState("people-tab");

		/*
		 * Lets ask them if they want to show all of their facebook friends.
		 */
		if (CurrentUser.isRegistered())
			if (!CurrentUser.isDefault("facebookFriendScan", false)) {
				if (!CurrentUser.get().isFacebookConnected()) {
					if (feedToggle.currentFeedTitle.equals("Add Friends")) {
						new FacebookContactsDialog(this).show();
						CurrentUser.setDefault("facebookFriendScan",true);
					}
				}
			}

	}


	@Override
	public void onAddFriends(View v) {
		if (CurrentUser.isRegistered()) {
			if (feedToggle != null) {
				feedToggle.showFeed("Add Friends");
			} else {
				super.onAddFriends(v);
			}
		} else {
			Analytics.event("friends-tab-add-friends-clicked");
			// Unregistered users are sent to login with the ADD_FRIENDS_LOGIN request code.
			login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!", true);
		}
	}
	
	public void onLogin(View v) {
		login("Login or Signup to add friends");
	}
	/**
	 * The first back press clears an active local search; otherwise it finishes the activity.
	 * Returns false for every key and never calls super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			if (!feedToggle.clearLocalSearch()) {
				finish();
			}
		}
		return false;

	}

	/*
	 * ========================
	 * ADD FRIENDS RELATED STUFF
	 * ========================
	 */
	public void showAddressBookDialog(View view) {
		feedView.showAddressBookDialog();
	}

	public void onSearch(View v) {
		startActivity(new Intent(this, FriendSearch.class));
	}
	
	public void refresh(View v) {
		onRefresh();
	}

	@Override
	public void onLoggedInUserChange() {
		feedToggle.clearAndReload();
	}

	@Override
	public void onRefresh() {
		feedToggle.reload();
	}

	public void onInviteAll(View view) {
		feedView.onInviteAll(view);
	}
	
	public void findFriends(View v) {
		if (CurrentUser.isRegistered())
			feedToggle.showFeed("Add Friends");
		else
			login(ADD_FRIENDS_LOGIN, "Sign in to find your friends!");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook callback runs first on every result. All feeds reload afterwards, whatever
		// the request code.
		if(facebookLogin != null) {
			facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
		onRefresh();
	}
}
