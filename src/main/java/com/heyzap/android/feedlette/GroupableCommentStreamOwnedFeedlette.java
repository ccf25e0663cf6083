/*
 * A comment feedlette for a thread the user owns. It behaves like its parent, except that
 * isOnOwnedThread returns true, so the long-press menu offers Delete on every comment it renders.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.StreamItemComment;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupableCommentStreamOwnedFeedlette extends GroupableCommentStreamFeedlette {

	public GroupableCommentStreamOwnedFeedlette(StreamItemComment streamComment_, Boolean postComment) {
		super(streamComment_, postComment);
	}
	
	public GroupableCommentStreamOwnedFeedlette(JSONObject jsonObject) throws JSONException {
		super(new StreamItemComment(jsonObject), false);
	}

	@Override
	public boolean isOnOwnedThread() {
		return true;
	};

}
