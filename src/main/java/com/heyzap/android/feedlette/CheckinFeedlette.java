/*
 * Wraps a JSON check-in record in a CheckinStreamItem and hands it to the stream feedlette base.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.CheckinStreamItem;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CheckinFeedlette extends StreamFeedlette {
    public CheckinFeedlette(JSONObject jobj) throws JSONException {
        this.setStreamItem(new CheckinStreamItem(jobj));
    }
}
