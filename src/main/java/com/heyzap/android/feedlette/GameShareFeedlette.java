/*
 * Turns JSON into a GameShareStreamItem and hands it to StreamFeedlette for display with the
 * stream_feedlette layout.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;
import com.heyzap.android.model.GameShareStreamItem;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameShareFeedlette extends StreamFeedlette {

	
	public GameShareFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.stream_feedlette);
		GameShareStreamItem post = new GameShareStreamItem(jobj);
		setStreamItem(post);
	}
}
