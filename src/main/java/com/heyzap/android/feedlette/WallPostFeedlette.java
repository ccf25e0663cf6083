/*
 * Builds a stream row for one wall-post JSON object, passing the wall-post layout to
 * StreamFeedlette. The extras get a title from the posting user's display name, so "player1" gives
 * "player1 Profile Post", along with the item and one empty-state parameters object under two
 * keys.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;
import com.heyzap.android.model.WallPostStreamItem;
import com.heyzap.android.model.WebFeedViewParams;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class WallPostFeedlette extends StreamFeedlette {
	public WallPostFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.wall_post_feedlette);
		WallPostStreamItem post = new WallPostStreamItem(jobj);
		setStreamItem(post);
		WebFeedViewParams params = new WebFeedViewParams();
		params.emptyText = "No replies yet.\nAdd your voice to the discussion!";
		getExtras().putString("title", String.format("%s Profile Post", post.getUser().getDisplayName()));
		getExtras().putParcelable("streamItem", post);
		getExtras().putParcelable("webFeedViewParams", params);
		getExtras().putParcelable("params", params);

	}

}
