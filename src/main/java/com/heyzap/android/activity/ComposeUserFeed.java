/*
 * Opens the user-feed screen preset to pick a mutual follower to message, with search and the
 * notification button turned off.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.view.WebFeedView;

public class ComposeUserFeed extends UserFeed {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // These extras go into the launching intent before super.onCreate runs, so they are
        // already there for the superclass setup; the params bundle scopes the request to the
        // current user.
        Bundle bundle = new Bundle();
        bundle.putString("for_username", CurrentUser.get().getUsername());
        
        Intent intent = getIntent();
        intent.putExtra("sourceUrl", "get_mutual_followers");
        intent.putExtra("streamObjectName", "followers");
        intent.putExtra("title", "Who would you like to message?");
        intent.putExtra("emptyStateText", "You need to make some new friends on Heyzap before you can send a message");
        intent.putExtra("forPms", true);
        intent.putExtra("params", bundle);
        super.onCreate(savedInstanceState);
        
        this.feed = (WebFeedView) findViewById(R.id.user_list);
        
    }
    
    public boolean showNotificationButton() { return false; }
    public boolean onSearchRequested() { return false; }
}
