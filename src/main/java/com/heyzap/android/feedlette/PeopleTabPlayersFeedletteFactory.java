/*
 * Chooses a feedlette for each people-tab entry. Entries with an action become dividers or jump
 * rows, any other action falls back to the base factory, and entries without one become
 * play-friends user rows for the game looked up by logical_mobile_game_id.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.ModelCache;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PeopleTabPlayersFeedletteFactory extends FeedletteFactory {
	public Feedlette getFeedlette(JSONObject jobj, JSONObject response) {
		Feedlette ret = null;
		try {
			if(jobj.has("action")) {
				String action = jobj.getString("action");
				if("divider".equals(action)) {
					ret = new PlayFriendsDividerFeedlette(jobj);
				}else if("jump".equals(action)) {
					Logger.log("creating jump feedlette");
					ret = new JumpFeedlette(jobj);
				}else{
					ret = super.getFeedlette(jobj, response);
				}
			}else{
				ret = new PeopleTabPlayFriendsUserFeedlette(jobj, ModelCache.getGame(jobj.getString("logical_mobile_game_id")));
			}
		} catch (JSONException e) {
			// A malformed entry, such as one without logical_mobile_game_id, is logged and handed
			// to the base factory instead.
			e.printStackTrace();
			ret = super.getFeedlette(jobj, response);
		}
		return ret;
	}
}
