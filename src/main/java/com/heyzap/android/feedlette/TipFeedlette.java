/*
 * Builds a stream row for one discussion JSON object and leaves drawing to StreamFeedlette. The
 * extras get a title such as "Chess Discussion", the item, and one empty-state parameters object
 * stored under both the webFeedViewParams and params keys.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.WebFeedViewParams;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class TipFeedlette extends StreamFeedlette {
	public TipFeedlette(JSONObject jobj) throws JSONException {
		DiscussionStreamItem discuss = new DiscussionStreamItem(jobj);
		setStreamItem(discuss);
		WebFeedViewParams params = new WebFeedViewParams();
		params.emptyText = "No replies yet.\nAdd your voice to the discussion!";
		getExtras().putString("title", String.format("%s Discussion", discuss.getGame().getName()));
		getExtras().putParcelable("streamItem", discuss);
		getExtras().putParcelable("webFeedViewParams", params);
		getExtras().putParcelable("params", params);
		
	}

}
