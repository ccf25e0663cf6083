/*
 * Runs a game search: the query from an ACTION_SEARCH intent is sent to the game_search endpoint
 * with the platform. Results show as GameFeedlettes that open GameDetails. A suggestion picked
 * from autocomplete arrives with intent_extra_data_key and is opened directly as a VIEW URI
 * instead. Searches delivered to a running instance go through onNewIntent into the same
 * handleIntent path.
 */
package com.heyzap.android.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.WebFeedView;

public class GameSearch extends HeyzapActivity {
    WebFeedView feedView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_search);

        showHeaderBar();

        // handle search for local context menu
        Intent intent = getIntent();
        
        
    	Logger.log(intent, intent.getExtras());
        
        // An autocompleted pick launches its URI and finishes, yet handleIntent below still runs
        // for both branches.
        if (intent.hasExtra("intent_extra_data_key")) {
        	Analytics.event("search-game-autocompleted");
        	
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("intent_extra_data_key")));
        	startActivity(i);
        	this.finish();
        } else {
        	Analytics.event("search-game-searched");
        }
        
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent returning the newest search intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void startActivity(Intent i) {
    	super.startActivity(i);
    	
    	// Launching another search from here replaces this screen rather than stacking result
    	// pages.
    	if (Intent.ACTION_SEARCH.equals(i.getAction())) finish();
    }
    
    private void handleIntent(Intent intent) {
        String query = null;

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }

        if (query != null) {
        	feedView = (WebFeedView) findViewById(R.id.game_search);

        	feedView.setClickIntentClass(GameDetails.class);
    		feedView.setStreamObjectName("games");
    		feedView.setBackgroundColor(Color.WHITE);
    		feedView.setFeedletteClass(GameFeedlette.class);
    		feedView.setEmptyLoadedText("No Results");
    		
    		showTitleBar("Search Results for '" + query + "'");

    		HeyzapRequestParams params = new HeyzapRequestParams();
    		params.put("term", query);
    		params.put("platform", Utils.getPlatform());
    		feedView.load("game_search", params);
        } else {
        	// With no query, the system search UI is opened instead.
        	onSearchRequested();
        }
    }
}
