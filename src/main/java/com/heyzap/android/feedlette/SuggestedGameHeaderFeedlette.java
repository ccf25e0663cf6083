/*
 * The header variant of a suggested game row: it uses the header layout and sets isHeader so
 * clicks log the header-row event.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class SuggestedGameHeaderFeedlette extends SuggestedGameFeedlette {

    public SuggestedGameHeaderFeedlette(JSONObject obj) throws JSONException {
        super(R.layout.suggested_game_header_feedlette, obj);
        isHeader = true;
    }

}
