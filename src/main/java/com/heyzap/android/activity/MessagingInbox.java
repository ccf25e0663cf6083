/*
 * Shows the signed-in user's conversation list. Before the BasicFeed setup runs, it writes a
 * WebFeedViewParams for the "get_conversations" endpoint and an "Inbox" title into the launching
 * intent, then adds a Compose button that opens ComposeUserFeed. With no signed-in user it shows a
 * toast and closes straight away.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.feedlette.ConversationFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;

public class MessagingInbox extends BasicFeed {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		User currentUser = CurrentUser.get();
		if(currentUser == null){
			Toast.makeText(this, "You must be logged in to view your Inbox.", Toast.LENGTH_LONG).show();
			// Android requires every Activity to call through to super.onCreate, even one that
			// finishes at once, or it throws when the activity starts.
			super.onCreate(savedInstanceState);
			finish();
		}else{
			WebFeedViewParams params = new WebFeedViewParams();
			params.feedletteClass = ConversationFeedlette.class;
		    params.endpoint = "get_conversations";
		    params.streamObjectName = "conversations";
		    params.emptyText = "You have no new messages";
		    // The inbox is asked for by the viewer's own username, so the signed-in check above
		    // must pass before this line runs.
		    params.urlParams.put("for_username", currentUser.getUsername());
		    params.urlParams.put("stream_type", "game");
	      	// Both extras go onto the intent before super.onCreate, so anything the base class
	      	// reads from the intent during that call already sees them.
	      	getIntent().putExtra("webFeedViewParams", params);
		    getIntent().putExtra("title", "Inbox");
			super.onCreate(savedInstanceState);
			
			ActionBarView actionBar = this.getHeyzapActionBar();
			ActionBarButton composeButton = new ActionBarButton(this, ActionBarButton.ORANGE_BUTTON, "Compose");
			composeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Analytics.event("messages-compose-new-clicked");
					Intent intent = new Intent(MessagingInbox.this, ComposeUserFeed.class);
					startActivity(intent);
				}
			});
			actionBar.addToSectionRight(composeButton);
		}
	}
	
	/**
	 * Answering false keeps the right-hand section untouched on resume, which is where the Compose
	 * button added in onCreate lives.
	 */
	@Override
	public boolean clearSectionRightOnResume() {
		return false;
	}
}
