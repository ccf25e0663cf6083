/*
 * Hosts the games tab, where a FeedToggleView switches between three game feeds (New, Popular and
 * Suggested) that share the get_games source, and a tap on an item opens GameDetails. A search
 * intent is passed on to GameSearch, and this activity finishes without building the feed. On
 * every resume it rebuilds the parent's action bar and runs each callback queued in the static
 * afterResume list. The add-friends flow opens AddFriends for registered users and asks everyone
 * else to log in first. Finishing that login calls onAddFriends again, and returning from
 * AddFriends reloads the feed.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.feedlette.SuggestedGameFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Callback;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.FeedToggleView;

import java.util.ArrayList;
import java.util.HashMap;

public class GameTab extends TabChildActivity {

	FeedToggleView feedToggle;
	/**
	 * Static, so it is shared by every GameTab instance. Nothing here removes entries, so a queued
	 * callback runs on every later resume until something else takes it out.
	 */
	public static ArrayList<Callback<GameTab>> afterResume = new ArrayList<Callback<GameTab>>();

	/**
	 * Request codes: ADD_FRIENDS is matched in onActivityResult and ADD_FRIENDS_LOGIN in
	 * onLoginComplete, so the two values must stay distinct.
	 */
	private static final int ADD_FRIENDS = 21;
	private static final int ADD_FRIENDS_LOGIN = 41;

    @Override
    public int getMenuOptions() {
        // Menu entries are bit flags OR-ed together, and the add-friends entry is added only for
        // registered users.
        int myItems = MENU_REFRESH;
        if (CurrentUser.isRegistered()) myItems |= MENU_ADD_FRIENDS;
        return super.getMenuOptions() | myItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // A search launched against this activity is forwarded with its extras to GameSearch, and
        // this activity finishes so it does not stay on the back stack.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent i = new Intent(this, GameSearch.class);
            i.setAction(Intent.ACTION_SEARCH);
            i.putExtras(intent);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.game_tab);

            feedToggle = (FeedToggleView) findViewById(R.id.feed_toggle);
            feedToggle.setSource("get_games", "games");
            feedToggle.setClickIntentClass(GameDetails.class);



            feedToggle.addToggle("New", GameFeedlette.class, "trending", null, null);
            feedToggle.addToggle("Popular", GameFeedlette.class, "popular", null, null);
            feedToggle.addToggle("Suggested", SuggestedGameFeedlette.class, "discover", null, R.layout.discovery_empty);

            HashMap<String, String> youParams = new HashMap<String, String>();
            youParams.put("for_username", CurrentUser.isRegistered() ? CurrentUser.get().getUsername() : null);
            // Tab choice starts at New, or Popular for a new registered user, but the extras
            // lookup then replaces it. A missing or empty "tab" extra gives New. The earlier
            // default survives only when getExtras returns null and the resulting exception is
            // swallowed.
            String tab = "New";
            if (CurrentUser.isRegistered() && CurrentUser.get().isNew()) tab = "Popular";
            try {
                tab = this.getIntent().getExtras().getString("tab");
                if (tab == null || tab.length() <= 0) {
                    tab = "New";
                }
            } catch (Exception e) {}
            feedToggle.showFeed(tab);
        }
    }

    public void setFeedSource(String title) {
        feedToggle.showFeed(title);
    }

    @Override
    public void onResume() {
    	super.onResume(); 

    	// The action bar belongs to the parent activity. It is cleared first so that buttons from
    	// an earlier resume, or from a sibling tab, do not pile up.
    	ActionBarView actionBar = (ActionBarView) getParent().findViewById(R.id.action_bar);
        actionBar.clearActionButtons();
        actionBar.addMenuButton(this);
        actionBar.addNotificationsButton();
        actionBar.addSearchButton(new View.OnClickListener() { @Override public void onClick(View v) { GameTab.this.onSearchRequested(); } }); 

        // Iterating over a copy lets a callback add to or remove from afterResume while the loop
        // runs, without a ConcurrentModificationException.
        for (Callback<GameTab> cb : new ArrayList<Callback<GameTab>>(afterResume)) {
            cb.call(this);
        }
        Analytics.eventWithUserState("games-tab");
    }
    
    public boolean onSearchRequested() {
    	Analytics.event("search-game-initiated");
        return super.onSearchRequested();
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
    public void onLoginComplete(int request, int response) {
        switch(request) {
            // Picks the add-friends flow back up once the login started in onAddFriends completes.
            // By then the user is usually registered, so AddFriends opens.
            case ADD_FRIENDS_LOGIN: onAddFriends(null); break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The feed is reloaded whatever resultCode AddFriends returned, including a cancel.
        if (requestCode == ADD_FRIENDS) {
            onRefresh();
            Analytics.event("games-tab-add-friends-login-success");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAddFriends(android.view.View v) {
        if (CurrentUser.isRegistered()) {
            Intent i = new Intent(this, AddFriends.class);
            startActivityForResult(i, ADD_FRIENDS);
        } else {
            login(ADD_FRIENDS_LOGIN, "Register to find your friends!");
            Analytics.event("games-tab-add-friends-clicked");
        }
    }
}
