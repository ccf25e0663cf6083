/*
 * Shows the discussion stream for one game and lets the user start a new discussion. onCreate
 * takes the game from the intent, packs the endpoint, URL params, feedlette class and empty text
 * into a WebFeedViewParams, and puts it and a title on the intent before super.onCreate runs.
 * After that it adds an orange compose button to the action bar that opens DiscussionForm for the
 * same game.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.heyzap.android.feedlette.DiscussionFeedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;

public class DiscussionFeed extends BasicFeed {
    
	private Game game;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	game = getIntent().getExtras().getParcelable("game");
    	
    	WebFeedViewParams webFeedViewParams = new WebFeedViewParams();
    	// The logical package, not the plain package name, selects the stream, and stream_type tip
    	// limits it to discussions.
    	webFeedViewParams.urlParams.put("logical_for_game_package", game.getLogicalPackage());
    	webFeedViewParams.urlParams.put("stream_type", "tip");
        webFeedViewParams.endpoint = "get_stream_for_game";
        webFeedViewParams.feedletteClass = DiscussionFeedlette.class;
        webFeedViewParams.forceFeedletteClass = true;
        webFeedViewParams.emptyText = String.format("Be the first to discuss %s!", game.getName());
        
    	getIntent().putExtra("title", String.format("Discussions for %s", game.getName()));
    	getIntent().putExtra("webFeedViewParams", webFeedViewParams);
    	
    	super.onCreate(savedInstanceState);
      
    	// add button
      	ActionBarView actionBar = getHeyzapActionBar();
      	ActionBarButton composeButton = new ActionBarButton(this, ActionBarButton.ORANGE_BUTTON, "New Discussion");
      	composeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DiscussionFeed.this, DiscussionForm.class);
                i.putExtra("game", game);
                startActivity(i);
			}
		});
      	actionBar.addToSectionRight(composeButton);
    }

    /**
     * Returns false so the right section of the action bar, which holds the compose button added
     * in onCreate, is not cleared on resume.
     */
    @Override
    public boolean clearSectionRightOnResume() {
        return false;
    }
}
