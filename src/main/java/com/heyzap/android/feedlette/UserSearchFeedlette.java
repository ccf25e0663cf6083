/*
 * Renders a search-box row whose submit starts the friend search screen with the typed text as the
 * query.
 */
package com.heyzap.android.feedlette;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.FriendSearch;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapEditText;

public class UserSearchFeedlette extends Feedlette {
    public String label;

    public UserSearchFeedlette() {
        super(R.layout.friend_search_feedlette);
    }

    @Override
    public View render(View v, final Context context, FeedView feed) {
        // The parent render supplies the friend_search_feedlette layout, new or recycled. The box
        // setup below, including the submit handler, runs on every render.
        v = super.render(v, context, feed);
       
        final HeyzapEditText queryBox = ((HeyzapEditText) v.findViewById(R.id.search_query));
        queryBox.setHint("Search for Heyzap users");

        queryBox.showSubmitButton("Go");
        queryBox.setIndicatorIcon(R.drawable.ic_text_input_search);
        // Submitting sends an ACTION_SEARCH Intent to FriendSearch with the box's current text
        // under SearchManager.QUERY, the standard key a searchable activity reads its query from.
        queryBox.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
            @Override
            public void onSubmit(TextView v) {
                Intent i = new Intent(context, FriendSearch.class);
                i.setAction(Intent.ACTION_SEARCH);
                i.putExtra(SearchManager.QUERY, queryBox.getText().toString());
                context.startActivity(i);
            }
        });

        return v;
    }
}
