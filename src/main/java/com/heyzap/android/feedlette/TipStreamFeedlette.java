/*
 * A stream row for a discussion item. It relies on StreamFeedlette's default layout, wraps the
 * JSON in a DiscussionStreamItem, and adds a game-based title and details-feed params to the
 * extras. The params are stored under two keys.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.WebFeedViewParams;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class TipStreamFeedlette extends StreamFeedlette {

    public TipStreamFeedlette(JSONObject obj) throws JSONException {
        final DiscussionStreamItem streamItem = new DiscussionStreamItem(obj);
        setStreamItem(streamItem);

        WebFeedViewParams params = new WebFeedViewParams();
        params.emptyText = "No replies yet.\nAdd your voice to the discussion!";
        // The title is the game's name followed by " Discussion".
        getExtras().putString("title", String.format("%s Discussion", streamItem.getGame().getName()));
        getExtras().putParcelable("streamItem", streamItem);
        getExtras().putParcelable("webFeedViewParams", params);
        getExtras().putParcelable("params", params);
    }

}
