/*
 * Generic paged list screen: the title comes from the "title" extra or defaults to "Friends
 * Playing", and the feed at the "endpoint" extra loads 20 items per page with empty params, with
 * rows built by PeopleTabPlayersFeedletteFactory.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.PeopleTabPlayersFeedletteFactory;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

public class PlayFriendsSeeAll extends HeyzapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.stream_feed);
		
		String title = getIntent().getStringExtra("title");
		if (title == null) {
			title = "Friends Playing";
		}
		showTitleBar(title); 		

		String endpoint = getIntent().getStringExtra("endpoint");
		WebFeedView feedView = (WebFeedView) findViewById(R.id.stream_list);
		feedView.setFeedletteFactory(new PeopleTabPlayersFeedletteFactory());
		feedView.setStreamObjectName("stream");

		HeyzapRequestParams fparams = new HeyzapRequestParams();		

		feedView.setItemsPerPage(20);
		feedView.load(endpoint, fparams);
	}

}
