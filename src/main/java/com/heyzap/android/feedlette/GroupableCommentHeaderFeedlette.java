/*
 * Supplies a header row for grouped comment streams. Each render returns the same DetailsHeaderRow
 * and ignores the convertView, context and feed view passed in, and the constructor does nothing
 * with its JSON.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;

import com.heyzap.android.feedlette.groupedstream.DetailsHeaderRow;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupableCommentHeaderFeedlette extends Feedlette {
	
	
	// jobj is not used, so null may be passed
	public GroupableCommentHeaderFeedlette(JSONObject jobj) throws JSONException {
		

	}

	@Override
	public View render(View v, Context context, FeedView webFeedView) {
		return headerRow;
		
	}
	
	/**
	 * This is created once during field initialisation, before the constructor body runs, using
	 * whatever the context field holds at that time, and every render returns this same view.
	 */
	protected DetailsHeaderRow headerRow = new DetailsHeaderRow(context);
	private class MiniUser {
		private String username;
		private String imageUrl;
		public MiniUser(String string, String string2) {
			this.username = string;
			this.imageUrl = string2;
		}
	}
}
