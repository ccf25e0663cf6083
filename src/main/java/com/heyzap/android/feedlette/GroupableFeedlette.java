/*
 * A base for grouped stream items. It holds the item and the feedlette shown before it, both
 * supplied by the caller, and its renderHelper returns no view unless a subclass overrides it.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;

import com.heyzap.android.model.OldGroupableStreamItem;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;

public class GroupableFeedlette extends Feedlette {

	protected OldGroupableStreamItem streamItem = null;
	protected Feedlette previousFeedlette = null;
	
	public GroupableFeedlette(int resource, OldGroupableStreamItem item, Feedlette prev) throws JSONException {
		super(resource);
		streamItem = item;
		previousFeedlette = prev;
	}
	
	public GroupableFeedlette() {}
	
	public View renderHelper(View convertView, Context context, FeedView v, boolean forStreamDetails) {
		return null;
	}
}
