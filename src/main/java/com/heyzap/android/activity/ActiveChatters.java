/*
 * Lists the users currently talking in one game's chat. onCreate reads the game parcelable, then
 * writes the endpoint, stream object name, title, empty-state text and a for_game_package param
 * bundle into its own launching intent before calling the parent onCreate, so those extras are
 * already present when the parent runs; the user_list view is looked up only afterwards.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.WebFeedView;

public class ActiveChatters extends UserFeed {
    
	Game game;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
		game = getIntent().getExtras().getParcelable("game");
		
    	Bundle params = new Bundle();
    	params.putString("for_game_package", game.getPackageName());
    	
    	Intent intent = getIntent();
    	intent.putExtra("sourceUrl", "get_active_chatters");
    	intent.putExtra("streamObjectName", "chatters");
    	intent.putExtra("title", "People talking in " + game.getName() + " chat");
    	intent.putExtra("emptyStateText", "No one is talking right now");
    	intent.putExtra("params", params);

        super.onCreate(savedInstanceState);
        
        // Looked up after super.onCreate, which is where the content view holding user_list is
        // set; each row is rendered by UserFeedlette.
        feed = (WebFeedView) findViewById(R.id.user_list);
        feed.setFeedletteClass(UserFeedlette.class);
    }
}
