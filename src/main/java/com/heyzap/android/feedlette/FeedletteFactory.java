/*
 * Builds a feedlette from a JSON feed item by matching its "action" string. It returns null when
 * there is no action, when the action is not recognised, or when a constructor throws
 * JSONException.
 */
package com.heyzap.android.feedlette;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class FeedletteFactory {

	public FeedletteFactory() {
		
	}
	
	/**
	 * lastFeedlette and the extra json argument are ignored, and the call simply delegates.
	 */
	public Feedlette getFeedlette(JSONObject jobj, JSONObject json, Feedlette lastFeedlette) {
		// extensible factory for generating feed view feedlettes based on JSON description

		return getFeedlette(jobj, json);		
		
	}
	
	public Feedlette getFeedlette(JSONObject jobj, JSONObject json) {
		
		// extensible factory for generating feed view feedlettes based on JSON description
		try {

			if (jobj.has("action")) {
				String action = jobj.getString("action");

				if (action.equals("checkin")) {
					return new CheckinFeedlette(jobj);
				} else if (action.equals("tip")) {
					// "tip" and "question" both produce a TipStreamFeedlette, and "suggested_user"
					// and "user" both produce a UserFeedlette.
					return new TipStreamFeedlette(jobj);
				} else if (action.equals("question")) {
					return new TipStreamFeedlette(jobj);
				}
				else if (action.equals("divider")) {
					return new DividerFeedlette(jobj);
				}
				else if (action.equals("game")) {
					return new GameFeedlette(jobj);
					
				}
				else if (action.equals("promotion")) {
					return new PromotionFeedlette(jobj);
					
				}
				else if (action.equals("bordered_message")) {
					return new BorderedMessageFeedlette(jobj);
					
				}
				else if (action.equals("suggested_user")) {
					return new UserFeedlette(jobj);
				}
				else if (action.equals("suggested_users_link")) {
					// This variant and UserSearchFeedlette take nothing from jobj.
					return new SuggestedUsersLinkFeedlette();
				}
				else if (action.equals("user")) {
					
					return new UserFeedlette(jobj);
				}				
				else if (action.equals("global_user_search")) {
					
					return new UserSearchFeedlette();
				}				
				else if (action.equals("game_share")) {
					return new GameShareFeedlette(jobj);
				}
			}

		} catch (JSONException e) {
			// The exception is printed and swallowed, so control falls through to return null and
			// callers must handle null.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Always returns null.
	 */
	public String getSupportedTemplates() {
		
		return null;
	}

}
