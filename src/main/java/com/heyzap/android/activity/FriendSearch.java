/*
 * Searches users by name and lists the results in a WebFeedView loaded from find_friends_by_name.
 * onCreate and onNewIntent both go through handleIntent, which runs a query only for ACTION_SEARCH
 * intents and otherwise reopens the search UI.
 */
package com.heyzap.android.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.WebFeedView;

public class FriendSearch extends HeyzapActivity
{	
	WebFeedView feedView;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_search);
        showHeaderBar();
		
		Intent intent = getIntent();
		// A suggestion chosen from autocomplete carries a URI in EXTRA_DATA_KEY; it is opened with
		// ACTION_VIEW and this screen finishes, though handleIntent still runs afterwards.
		if (intent.hasExtra(SearchManager.EXTRA_DATA_KEY)) {
			Analytics.event("search-user-autocompleted");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString(SearchManager.EXTRA_DATA_KEY)));
			startActivity(i);
			finish();
        }
		else {
        	Analytics.event("search-user-searched");
        }
		handleIntent(intent);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the newest search.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    public void startActivity(Intent i) {
    	super.startActivity(i);
    	// Starting another search finishes this screen, so repeated searches do not pile up
    	// results screens.
    	if (Intent.ACTION_SEARCH.equals(i.getAction())) {
    		finish();
    	}
    }

	private void handleIntent(Intent intent) {
        String query = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        
        if (query != null) {        	        	
                feedView = (WebFeedView)findViewById(R.id.game_search);
                feedView.setStreamObjectName("results");
                
                feedView.setBackgroundColor(Color.WHITE);
                feedView.setEmptyLoadedResource(R.layout.search_users_empty_state);
                feedView.setFeedletteClass(UserFeedlette.class);
                feedView.setEmptyLoadedText("No Results");

                showTitleBar("Search Results for '" + query + "'");
                
                HeyzapRequestParams params = new HeyzapRequestParams();
                params.put("q", query);
                feedView.load("find_friends_by_name", params);
        } else {
        	// Without a query, as with a non-search intent, the search dialog is opened instead.
        	onSearchRequested();
        }
    }
}
