/*
 * Shows a list of games whose title, stream object name, source URL, request params and optional
 * empty-state text all come from the launching intent's extras. The params bundle is copied into
 * HeyzapRequestParams value by value. The feed loads with savedInstanceState so it can restore its
 * contents, and onSaveInstanceState writes its state back through feed.save.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

import java.util.Set;

public class GameFeed extends HeyzapActivity {
    private WebFeedView feed;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    setContentView(R.layout.game_feed);
        
	    Bundle extras = getIntent().getExtras();
	    
        showHeaderBar();
        showTitleBar(extras.getString("title"));
        
		feed = (WebFeedView) findViewById(R.id.game_list);
		feed.setStreamObjectName(extras.getString("streamObjectName"));
		// Requests up to 100 items per page and opens GameDetails when an item is clicked.
		feed.setItemsPerPage(100);
		feed.setFeedletteClass(GameFeedlette.class);
		feed.setClickIntentClass(GameDetails.class);
		feed.setSaveEnabled(true);
        
        HeyzapRequestParams params = new HeyzapRequestParams();
        
        // The launching intent must include a params bundle, and each of its values is read as a
        // string.
        Bundle paramsBundle = extras.getBundle("params");
        
        Set<String> keys = paramsBundle.keySet();
        
        for (String key : keys) {
        	params.put(key, paramsBundle.getString(key));
        }
        
        String emptyStateText = extras.getString("emptyStateText");
        
        if (emptyStateText != null) {
        	// Without this extra, the feed's default empty text is kept.
        	feed.setEmptyLoadedText(emptyStateText);
        }
        
		feed.load(extras.getString("sourceUrl"), params, savedInstanceState);
    }
    
    @Override
    public void onRefresh() {
    	feed.reload();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		feed.save(savedInstanceState);
	}
}
