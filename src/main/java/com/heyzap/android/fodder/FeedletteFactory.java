package com.heyzap.android.fodder;

import com.heyzap.android.feedlette.Feedlette;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Creates a feedlette from a JSONObject.
 */
public abstract class FeedletteFactory {

	/**
	 * May return null to skip an entry; APIFeedController drops null results.
	 */
	public abstract Feedlette get(JSONObject jobj) throws JSONException;
	
}
