/*
 * Shows a game's leaderboard as three server-backed feeds (friends, all players, challenges) with
 * toggle buttons to switch between them, a level picker in the action bar, and a pinned row for
 * the signed-in user's own rank and score. onCreate reads the level and tab hints from the intent,
 * then init builds the views once onGameFound supplies the game. changeLevel reloads all three
 * feeds for the chosen level, and showFeedView makes one of them visible. The shared response
 * listener keeps the level title, challenge tab and pinned row in step with each reply. The level
 * dialog reports choices back through onLevelSelect, which re-enters changeLevel.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.dialog.LeaderboardLevelFeedlette;
import com.heyzap.android.dialog.LeaderboardLevelFeedlette.LeaderbordLevelSelectListener;
import com.heyzap.android.dialog.LeaderboardLevelsDialog;
import com.heyzap.android.dialog.LeaderboardLevelsDialog.OnHideListener;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.LeaderboardUserFeedlette;
import com.heyzap.android.feedlette.PlayFriendsDividerFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.LeaderboardScoreLauncher;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleButton;
import com.heyzap.android.view.WebFeedView;
import com.heyzap.android.view.WebFeedView.OnResponseListener;

import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Leaderboards extends HeyzapActivity {
	private LinearLayout container;
	FrameLayout feedFrame;
	/**
	 * The three feeds share feedFrame; showFeedView keeps at most one of them visible.
	 */
	WebFeedView everyoneFeed;
	WebFeedView friendsFeed;
	WebFeedView challengesFeed;

	/**
	 * Set from the "tab" extra in onCreate, but init reads that extra straight from the intent
	 * instead of using this field.
	 */
	private String tab;
	/**
	 * Null means no level was requested; the first response carrying a level id then fills it in.
	 */
	private String levelId;
	private String levelName;
	private RadioGroup toggleGroup;
	private FrameLayout feedLayout;
	/**
	 * Tracks whether the level dialog is open so onBackPressed closes it instead of leaving the
	 * activity.
	 */
	private boolean showingLevelsDialog = false;

	private FeedToggleButton challengesToggleButton;
	private WebFeedView levelsFeed;

	private Game game;
	private boolean showLaunchButton = true;
	LeaderboardUserFeedlette userFeedlette = null;
	View userFeedletteView = null;
	
	/**
	 * Ranks arrive as strings from the server; an empty string is shown as-is, while the literal
	 * "null" is skipped by updateUserFeedletteView.
	 */
	String everyoneRank = "", friendsRank = "";
	private TextView levelNameView;
	String displayScore;
	/**
	 * Null until a tab is first checked; while null, showFeedView calls from changeLevel change
	 * nothing.
	 */
	private String currentFeed;
	/**
	 * Guards showChallengesTab so the challenges button is added to the toggle group only once.
	 */
	private boolean showingChallengesTab;
	private LeaderboardLevelsDialog levelsDialog;
	View.OnClickListener levelFeedletteOnClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaderboards);	
		showHeaderBar();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			levelId = extras.getString("level");
			showLaunchButton = extras.getBoolean("show_launch_button", true);
			tab = extras.getString("tab");
		}
		// A level id in the first path segment of the intent data overrides the "level" extra read
		// above.
		Uri data = getIntent().getData();
		if (data != null) {
			final List<String> segments = data.getPathSegments();
			if (segments.size() >= 1) {
				levelId = segments.get(0);
			}
		}

		// Setup continues in init, which onGameFound runs after storing the resolved game.
		findGame(getIntent());
	}
	
	@Override
	protected void onGameFound(Game game) {
		this.game = game;
		this.init();
	}
	
	@Override
	protected void onGameNotFound() {
		Toast.makeText(this, "Game not found.", Toast.LENGTH_SHORT).show();
		finish();
	}


	/**
	 * Builds the feeds, the toggle row and the pinned user row, then picks the starting tab. It
	 * runs after game is set, because initActionBar and changeLevel read the game's package name.
	 */
	public void init() {
		final float scale = getResources().getDisplayMetrics().density;
		everyoneFeed = new WebFeedView(this);
		friendsFeed = new WebFeedView(this);
		challengesFeed = new WebFeedView(this);
		
		
		// initActionBar attaches the response listener to everyoneFeed and friendsFeed, so it must
		// run before changeLevel starts their loads.
		initActionBar();

		container = (LinearLayout) findViewById(R.id.container);

		toggleGroup = (RadioGroup)this.findViewById(R.id.toggle_row);
        toggleGroup.setOrientation(RadioGroup.HORIZONTAL);
		toggleGroup.setBackgroundResource(R.drawable.subnav_bg);
		
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Utils.getScaledSize(36), Utils.getScaledSize(36));
        iconParams.setMargins(Utils.getScaledSize(4), (int)(6*scale), Utils.getScaledSize(5), 0);
        
        ImageView gameIcon = new ImageView(this);
        if (game != null) gameIcon.setImageBitmap(game.getLargeStreamIcon().getBitmap(this, null));
        
        LinearLayout.LayoutParams friendsParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        friendsParams.setMargins(0, (int)(7*scale), 0, 0);
        // The toggle order sets the child indexes used elsewhere: Friends is 0, All Players is 1,
        // and Challenges, when present, is 2.
        final FeedToggleButton friends = new FeedToggleButton(this);
        friends.setText("Friends");
        friends.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)  {
					showFeedView("friends");
					HashMap<String,String> e = new HashMap<String,String>();
					e.put("tab", "friends");
					Analytics.event("leaderboards-tab-changed",e);
				}
			}
        });
        toggleGroup.addView(friends, new RadioGroup.LayoutParams(0, (int)(35*scale),1));
        
        final FeedToggleButton allPlayers = new FeedToggleButton(this);
        allPlayers.setText("All Players");
        allPlayers.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)  {
					showFeedView("all_players");
					HashMap<String,String> e = new HashMap<String,String>();
					e.put("tab", "all_players");
					Analytics.event("leaderboards-tab-changed",e);
				}
			}
        });
        toggleGroup.addView(allPlayers, new RadioGroup.LayoutParams(0, (int)(35*scale),1));
        
        challengesToggleButton = new FeedToggleButton(this);
        challengesToggleButton.setText("Challenges");
        challengesToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)  {
					showFeedView("challenges");
					HashMap<String,String> e = new HashMap<String,String>();
					e.put("tab", "challenges");
					Analytics.event("leaderboards-tab-changed",e);
				}
			}
        });
        // Adds the challenges button as the third child; a later response can remove it again if
        // the level has challenges disabled.
        showChallengesTab(true);
        
        feedFrame = (FrameLayout)findViewById(R.id.feed_frame);
        // The extra header padding applies only to registered users, the same users who get the
        // pinned row below.
        if (CurrentUser.isRegistered()) {
        	everyoneFeed.addHeaderPadding(43);
        	friendsFeed.addHeaderPadding(43);
        }
        
        everyoneFeed.setFeedletteFactory(new LeaderboardsFeedletteFactory());
        friendsFeed.setFeedletteFactory(new LeaderboardsFeedletteFactory());
        challengesFeed.setFeedletteFactory(new LeaderboardsFeedletteFactory(true));
        everyoneFeed.setStreamObjectName("stream");
		friendsFeed.setStreamObjectName("stream");
		challengesFeed.setStreamObjectName("stream");
		
		everyoneFeed.setVisibility(View.GONE);
		friendsFeed.setVisibility(View.GONE);
		challengesFeed.setVisibility(View.GONE);

        everyoneFeed.setBackgroundResource(R.drawable.bg_tile_stream);
        friendsFeed.setBackgroundResource(R.drawable.bg_tile_stream);
        challengesFeed.setBackgroundResource(R.drawable.bg_tile_stream);
        
        everyoneFeed.setEmptyLoadedText("There are no scores for this level yet.");
        challengesFeed.setEmptyLoadedText("You don't have any challenges yet.");
        
        // Users following at least ten people get the plain empty-friends layout; everyone else
        // gets the layout that offers to add friends.
        if (CurrentUser.isRegistered() && CurrentUser.get().getFollowingCount() >= 10) {
        	friendsFeed.setEmptyLoadedResource(R.layout.leaderboard_friends_feed_empty);
        } else {
        	friendsFeed.setEmptyLoadedResource(R.layout.leaderboard_friends_feed_empty_add_friends);
        }
        feedFrame.addView(everyoneFeed);
        feedFrame.addView(friendsFeed);
        feedFrame.addView(challengesFeed);
        
        // Forced so the first load happens even when levelId is still null. levelName is normally
        // null here and is filled in from the first response.
        changeLevel(levelId, levelName, true);
        
        
        // Pinned row showing the current user's own entry
        if (CurrentUser.isRegistered()) {
            try {
            	// Built after changeLevel, so changeLevel's setLevelId call was skipped; the level
            	// id is passed to the constructor instead.
            	userFeedlette = new LeaderboardUserFeedlette(null, levelId, levelName,  false);
            	userFeedlette.setTopHover(true, showLaunchButton);
            	userFeedlette.setChallengeStatus(LeaderboardUserFeedlette.ChallengeStatus.CLOSED);
				userFeedlette.setUsername(CurrentUser.get().getUsername());
				userFeedlette.setDisplayName(CurrentUser.get().getDisplayName());
				userFeedlette.setUserIcon(CurrentUser.get().getIcon());
				userFeedlette.setGame(game);
				userFeedlette.setLeaderboardsActivity(this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // Still null if the constructor threw, in which case no pinned row is added.
            if (userFeedlette != null) {
            	userFeedletteView = userFeedlette.render(null, this, null);
            	FrameLayout userRow = (FrameLayout)this.findViewById(R.id.user_row);
            	userRow.addView(userFeedletteView);
            }
        }
		
		// Starting tab priority: tab=challenges in the data URI, then the "tab" extra, then
		// show_tab_friends (the extra overrides the query parameter), then Friends for registered
		// users and All Players for everyone else.
		Uri data = getIntent().getData();
		String showTabFriends = null;
		boolean showTabChallenges = false;
		if (data != null) {
			showTabFriends = data.getQueryParameter("show_tab_friends");
			String tab = data.getQueryParameter("tab");
			if (tab != null && tab.equals("challenges"))
				showTabChallenges = true;
			else
				showTabChallenges = false;
		}
		
		if (getIntent().hasExtra("show_tab_friends")) {
			// Turns the boolean extra into the same "1"/"0" form the query parameter uses, so one
			// check below handles both.
			if (getIntent().getBooleanExtra("show_tab_friends", false)) showTabFriends = "1";
			else showTabFriends = "0";
		}
		if (showTabChallenges) {
			// Checking a button fires its listener, which calls showFeedView and sets currentFeed
			// for the first time.
			challengesToggleButton.setChecked(true);
		} else if (getIntent().hasExtra("tab")) {
			String tab = getIntent().getStringExtra("tab");
			if (tab.equals("friends")) {
				friends.setChecked(true);
			} else if (tab.equals("all_players")) {
				allPlayers.setChecked(true);
			} else if (tab.equals("challenges")) {
				challengesToggleButton.setChecked(true);
			}
		} else if (showTabFriends != null) {
			if (showTabFriends.equals("1")) {
				friends.setChecked(true);
			} else {
				allPlayers.setChecked(true);
			}
		} else if (CurrentUser.isRegistered()) {
			friends.setChecked(true);
		} else {
			allPlayers.setChecked(true);
		}
				
		// Opens the game at the current level when it is installed, otherwise its market page.
		// levelId is read at click time, so a level picked later is used.
		launchListener = new View.OnClickListener() {
			
			 @Override
			public void onClick(View v) {
				 if (game != null) {
					 if (game.isInstalled()) {
						 Bundle b = new Bundle();
						 if (levelId != null) b.putString("level",levelId);
		                 game.launch(v.getContext(),b);
					 } else {
						 game.launchMarketPage(v.getContext());
					 }
					 HashMap<String,String> e = new HashMap<String,String>();
					 if (levelId != null) e.put("level_id", levelId);
					 
					 Analytics.event("leaderboards-game-launched", e);
				 }
			}
		 };
	}
	

	/**
	 * Non-forced form, used after a level is picked in the dialog; picking the level already shown
	 * does nothing.
	 */
	private void changeLevel(String levelId, String levelName) {
		changeLevel(levelId, levelName, false);
	}
	public void onShare(View v) {
		Intent i = new Intent(v.getContext(), PlayFriendsNetworkSelector.class);
		i.putExtra("game", game);
		i.putExtra("initial_tab", "invite");
		v.getContext().startActivity(i);
	}
	
	@Override
	public void onAddFriends(View v) {
		if (!CurrentUser.isRegistered()) {
			login(null);
		} else {
			Intent i = new Intent(this, AddFriends.class);
			v.getContext().startActivity(i);
		}
	}
	
	private void changeLevel(String levelId, String levelName, boolean force) {
		// Skips the reload only when both ids are non-null and equal; a null on either side always
		// reloads.
		if (!force && this.levelId != null && levelId != null) {
			if (this.levelId.equals(levelId)) return;
		}
		
		this.levelId = levelId;
		this.levelName = levelName;
		Logger.log("406", levelName);
		HeyzapRequestParams params = new HeyzapRequestParams();
		// With no level given, the request omits "level" and the server's reply names the level,
		// which the response listener then adopts.
		if (levelId != null) params.put("level", levelId);
		params.put("for_game_package", game.getPackageName());

		// Each feed is cleared before loading, so rows from the previous level are not mixed with
		// the new ones.
		everyoneFeed.clear();
		everyoneFeed.load("/in_game_api/leaderboard/everyone", params);
		friendsFeed.clear();
		friendsFeed.load("/in_game_api/leaderboard/friends_challenges", params);
		challengesFeed.clear();
		challengesFeed.load("/in_game_api/leaderboard/challenges", params);
		if (userFeedlette != null) userFeedlette.setLevelId(levelId);

		// Re-applies visibility for the current tab and refreshes the pinned row from the ranks
		// cached in fields.
		showFeedView(currentFeed);
	}
		
	/**
	 * Checks the matching toggle by child index, 1 for All Players and 0 for Friends, which fires
	 * that button's listener; any other mode is ignored.
	 */
	public void selectFeedView(String feedMode) {
		if (feedMode.equals("all_players")) {
			((FeedToggleButton)toggleGroup.getChildAt(1)).setChecked(true);
		} else if (feedMode.equals("friends")){
			((FeedToggleButton)toggleGroup.getChildAt(0)).setChecked(true);
		}
	}
	
	public void showFeedView(String feedMode) {		
		if (feedMode == null) return;
		// currentFeed is stored before the visibility switch, so updateUserFeedletteView sees this
		// mode as current; an unknown mode is stored but changes no visibility.
		currentFeed = feedMode;
		if (feedMode.equals("all_players")) {
			everyoneFeed.setVisibility(View.VISIBLE);
			friendsFeed.setVisibility(View.GONE);
			challengesFeed.setVisibility(View.GONE);
			updateUserFeedletteView(feedMode);
		} else if (feedMode.equals("friends")){
			everyoneFeed.setVisibility(View.GONE);
			friendsFeed.setVisibility(View.VISIBLE);
			challengesFeed.setVisibility(View.GONE);
			updateUserFeedletteView(feedMode);
		} else if (feedMode.equals("challenges")) {			
			everyoneFeed.setVisibility(View.GONE);
			friendsFeed.setVisibility(View.GONE);
			challengesFeed.setVisibility(View.VISIBLE);
			updateUserFeedletteView(feedMode);
		}
	}
	
	
    public void updateUserFeedletteView(String feedMode) {
    	// Rank updates for a tab that is not showing stop here. They stay in everyoneRank and
    	// friendsRank and are applied when showFeedView later switches to that tab.
    	if (currentFeed != null && !feedMode.equals(currentFeed)) return;
    	
    	
        String rank = null;
        // The challenges tab has no rank, so rank stays null there and only the visibility line at
        // the end takes effect.
        if (feedMode.equals("all_players")) {
        	rank = everyoneRank;
        } else if (feedMode.equals("friends")){
        	rank = friendsRank;
        }
        // A JSON null read with getString comes back as the text "null", so that value is treated
        // like a missing rank.
        if (userFeedletteView != null && rank != null && !rank.equals("null")) {
        	if (displayScore != null && !displayScore.equals("null")) {
        		((TextView) userFeedletteView.findViewById(R.id.score)).setText(displayScore);
        	}
        	((TextView) userFeedletteView.findViewById(R.id.rank)).setText(rank);
 	
            ((FeedToggleButton)toggleGroup.getChildAt(0)).setSelected(true);
            ((FeedToggleButton)toggleGroup.getChildAt(1)).setSelected(false);
        }
        // The pinned row is hidden on the challenges tab and shown on the other two.
        if (userFeedletteView != null) userFeedletteView.setVisibility(feedMode.equals("challenges") ? View.GONE : View.VISIBLE);
    }

	/**
	 * Replaces the action bar's centre section with a button holding the level title, and starts
	 * loading the level list that the dialog shows.
	 */
	public void initActionBar() {
        ActionBarView actionBar = getHeyzapActionBar();
        actionBar.clearSectionCenter();
        
        
        FrameLayout wrap = new FrameLayout(this);
        
        LinearLayout button = new LinearLayout(this);
        
        button.setBackgroundResource(R.drawable.play_friends_overlay_button_drawable);
        button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), button.getPaddingRight(), Utils.getScaledSize(1));
        
        levelNameView = new TextView(this);
        levelNameView.setText("Loading...");
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The title gets the screen width minus a scaled 170 as its maximum width. For example, a
        // 720-pixel-wide screen where the scaled 170 comes to 340 leaves 380 pixels. The minimum
        // width is the scaled 150, but never more than that maximum.
        int spaceTaking = width - Utils.getScaledSize(170);
        levelNameView.setMaxWidth(spaceTaking);
        levelNameView.setMinWidth(Math.min(Utils.getScaledSize(150), spaceTaking));
        levelNameView.setTextColor(Color.WHITE);
        levelNameView.setShadowLayer(0.001f, 0, -1f, 0xCC000000);
        levelNameView.setTypeface(null, Typeface.BOLD);
        levelNameView.setSingleLine();
        levelNameView.setEllipsize(TextUtils.TruncateAt.END);
        levelNameView.setPadding(Utils.getScaledSize(12), Utils.getScaledSize(0), Utils.getScaledSize(12), 0);
        levelNameView.setGravity(Gravity.CENTER);
        
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        button.addView(levelNameView, tParams);
        
        FrameLayout.LayoutParams blayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        blayout.gravity = Gravity.CENTER;
        
        wrap.addView(button, blayout);
        
        
        LinearLayout.LayoutParams wlayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        wrap.setLayoutParams(wlayout);
        
        
        // Shared by the everyone and friends feeds, so either reply updates the title, the
        // challenges tab and the cached ranks.
        OnResponseListener onEveryoneResponse = new WebFeedView.OnResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject levelObj = response.getJSONObject("level");
					// A missing challenge_enabled flag counts as enabled.
					if (!levelObj.optBoolean("challenge_enabled", true)) {
						showChallengesTab(false);
					} else {
						showChallengesTab(true);
					}
					
					// A reply that names a level replaces levelId and levelName, so a null or
					// stale request id takes on the server's level.
					if (levelObj.has("id")) {
						levelId = levelObj.getString("id");
						levelName = levelObj.getString("name");
						if (userFeedlette != null) userFeedlette.setLevelId(levelId);
					}
						
					// If "level" is missing, getJSONObject throws and the title keeps its previous
					// text.
					levelNameView.setText(levelName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Kept in its own try so that a failure reading the level does not stop the score
				// and ranks from being read.
				try {
					if (response.has("display_score")) {
						displayScore = response.getString("display_score");
					}
					if (response.has("everyone_rank")) {
						everyoneRank = response.getString("everyone_rank");
						// Each call applies only if that tab is current; otherwise the rank waits
						// in its field.
						updateUserFeedletteView("all_players");
					} 
					if (response.has("friends_rank")) {
						friendsRank = response.getString("friends_rank");
						updateUserFeedletteView("friends");
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
        };
        
        everyoneFeed.setOnResponseListener(onEveryoneResponse);
        friendsFeed.setOnResponseListener(onEveryoneResponse);
        
        
        levelsFeed = new WebFeedView(this);
        // Loads ten levels per page for the dialog.
        levelsFeed.setItemsPerPage(10);
        levelsDialog = new LeaderboardLevelsDialog(this, this);
        levelsDialog.setOnHideListener(new OnHideListener() {
			
			@Override
			public void onHide() {
				showingLevelsDialog = false;
			}
		});
        
        HashMap<String,String> params = new HashMap<String,String>();
		params.put("for_game_package", game.getPackageName());
        levelsFeed.setFeedletteFactory(new LeaderboardsLevelsFeedletteFactory());
        levelsFeed.setStreamObjectName("leaderboards");
        
        levelsFeed.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
            	// Without a "stream" array there is nothing to save, and the method returns at
            	// once.
            	boolean hasLevels = response.has("stream");
            	try {
            		if (!hasLevels) return;
            		JSONArray levels = response.getJSONArray("stream");
            		
            		for (int i = 0; i < levels.length(); i++) {
            			JSONObject level = levels.getJSONObject(i);
            			String displayScore = level.getString("display_score");
            			String score = level.getString("score");
            			String levelId = level.getString("id");
            			level.getString("name");
            			// Stores each level's score on the device; the last argument is true only
            			// for the final entry in the array.
            			LeaderboardScoreLauncher.saveLeaderboardInfoOnPhone(Leaderboards.this, Float.parseFloat(score), displayScore, levelId, null, i == levels.length() -1);
            		}
            	} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });
        
        levelsFeed.load("/in_game_api/leaderboard/levels", new HeyzapRequestParams(params));
        levelsDialog.setWebFeedView(levelsFeed);
        
        button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showingLevelsDialog = true;
				levelsDialog.show();
			}
        });
        
		Utils.clickWrap(wrap, button, 500);

        actionBar.addToSectionCenter(wrap);

    }
	
	/**
	 * Adding only when not already showing keeps a repeated show call from adding the button a
	 * second time.
	 */
	private void showChallengesTab(boolean show) {
		if (show) {
			if (!showingChallengesTab) {
				showingChallengesTab = true;
				final float scale = getResources().getDisplayMetrics().density;
				toggleGroup.addView(challengesToggleButton, new RadioGroup.LayoutParams(0, (int)(35*scale),1));
			}
		} else {
			showingChallengesTab = false;
			// If the challenges tab is checked when it is hidden, Friends (child 0) is checked
			// first so a visible tab stays selected.
			if (challengesToggleButton.isChecked()) {
				((FeedToggleButton)toggleGroup.getChildAt(0)).setChecked(true);
			}
			toggleGroup.removeView(challengesToggleButton);
		}
	}

	/**
	 * Caches the picked level's ranks and score before changeLevel, whose showFeedView call then
	 * writes them to the pinned row without waiting for the feeds to reload.
	 */
	protected void onLevelSelect(String id, String name, String everyonesRank, String friendsRank, String displayScore) {
		if (levelNameView != null) levelNameView.setText(name);
		this.displayScore = displayScore;
		this.everyoneRank = everyonesRank;
		this.friendsRank = friendsRank;
		
		levelsDialog.hide();
		
		changeLevel(id, name);
	}

	/**
	 * Makes the dialog's rows; the row whose id matches the current levelId is marked selected,
	 * and every row sends its selection to onLevelSelect.
	 */
	public class LeaderboardsLevelsFeedletteFactory extends FeedletteFactory {
		@Override
		public Feedlette getFeedlette(JSONObject streamItem, JSONObject fullResponse) {
			LeaderboardLevelFeedlette f = new LeaderboardLevelFeedlette(streamItem);
			try {
				if (streamItem.has("id") && levelId != null) {
					if (streamItem.getString("id").equals(levelId)) {
						f.setSelected(true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			f.setLevelSelectListener(new LeaderbordLevelSelectListener() {
				@Override
				public void onSelect(String id, String name, String everyonesRank, String friendsRank, String displayScore) {
					onLevelSelect(id, name, everyonesRank, friendsRank, displayScore);
				}
			});
			return f;
		}
	}
	 
	/**
	 * Makes the rows of the three leaderboard feeds; challengeTab is true only for the challenges
	 * feed.
	 */
	public class LeaderboardsFeedletteFactory extends FeedletteFactory {
		private Boolean challengeTab;
		private Boolean challengeEnabled;
		public LeaderboardsFeedletteFactory(boolean challengeTab) {
			this.challengeTab = challengeTab;
		}
		public LeaderboardsFeedletteFactory() {
			this(false);
		}
		
		@Override
		public Feedlette getFeedlette(JSONObject streamItem, JSONObject fullResponse) {

			// Rows with divider_text become divider rows; all other rows become user rows.
			if (streamItem.has("divider_text")) {
				try {
					return new PlayFriendsDividerFeedlette(streamItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Read from the full response on every row, so each row follows the level's
					// current challenge_enabled flag, which defaults to true.
					challengeEnabled = fullResponse.getJSONObject("level").optBoolean("challenge_enabled", true);
					
					// The click listener passed here sends the user to login.
					LeaderboardUserFeedlette f = new LeaderboardUserFeedlette(streamItem, levelId, levelName, challengeTab, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							login(null);
						}
					});
					f.setLeaderboardsActivity(Leaderboards.this);
					f.setGame(game);
					f.setChallengeEnabled(challengeEnabled);
					return f;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached only when building the divider or user row threw.
			return super.getFeedlette(streamItem, fullResponse);
		}
		
	}
    @Override
    public void onBackPressed() {
    	// Back closes the level dialog first; only a press with the dialog closed leaves the
    	// activity.
    	if (showingLevelsDialog && levelsDialog != null) {
    		showingLevelsDialog = false;
    		levelsDialog.hide();
    	} else {
    		super.onBackPressed();
    	}
    		
    }
	public void setShowingLevelsDialog(boolean showLevels) {
		showingLevelsDialog = showLevels;
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads all feeds, including the first resume after onCreate.
		onRefresh();
	}
	
	@Override
	public void onRefresh() {
		// The null checks cover a resume before init has created the feeds.
		if (everyoneFeed != null) everyoneFeed.clearAndReload();
		if (friendsFeed != null) friendsFeed.clearAndReload();
		if (challengesFeed != null) challengesFeed.clearAndReload();
		if (levelsFeed != null) levelsFeed.clearAndReload();
	}
	public String getLevelId() {
		return levelId;
	}
	public String getLevelName() {
		return levelName;
	}
	
	/**
	 * Lets other code ask for the launch listener that init sets up.
	 */
	public static interface LaunchListenerGetter {
		OnClickListener getLaunchListener();
	}
	
	private OnClickListener launchListener;
	
	public View.OnClickListener getLaunchListener() {
		return launchListener;
	}


	public void setLaunchListener(View.OnClickListener launchListener) {
		this.launchListener = launchListener;
	}
	public Game getGame() {
		return game;
	}
	public void setGame(Game game) {
		this.game = game;
	}
	
	@Override
	public int getMenuOptions() {
		// Adds the refresh item to the inherited menu flags.
		return super.getMenuOptions() | MENU_REFRESH;
	}
	
	public void onRefresh(View v) {
		onRefresh();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The levels dialog is told about orientation changes.
		if (levelsDialog != null) levelsDialog.orientationChange(this);
	}
}
