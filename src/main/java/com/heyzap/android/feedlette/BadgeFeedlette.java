/*
 * Wraps one badge JSON object in a BadgeStreamItem and leaves the row display to StreamFeedlette.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.BadgeStreamItem;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class BadgeFeedlette extends StreamFeedlette {
	public BadgeFeedlette(JSONObject jobj) throws JSONException {
		setStreamItem(new BadgeStreamItem(jobj));
	}
	
}
