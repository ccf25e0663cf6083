/*
 * Renders one question stream item as a compact feed row that is set up to open StreamDetails. The
 * constructor parses the JSON into a QuestionStreamItem and stores it through setStreamItem, which
 * also writes the item and its stream id into the inherited extras. render inflates the layout
 * only when no recycled row is supplied and caches the child views in a ViewHolder tag. It then
 * fills in the name, message, thumbnail, time and the comment and like counters from the current
 * item.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.QuestionStreamItem;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class QuestionFeedlette extends Feedlette {
	/**
	 * This is the current item; replace it only through setStreamItem so that the extras carry the
	 * same item and id.
	 */
	private QuestionStreamItem streamItem;
	
	public QuestionFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.question_feedlette);
		// Any JSONException from reading the action key propagates out of the constructor, like
		// one from parsing the item.
		Logger.log("ttt constructor feedlette", jobj.getString("action"));
		setStreamItem(new QuestionStreamItem(jobj));
		setClickIntentClass(StreamDetails.class);
	}
	
	public void setStreamItem(QuestionStreamItem streamItem) {
		this.streamItem = streamItem;
		Logger.log("stream item",streamItem,streamItem.getStreamType());
		setClickIntentClass(StreamDetails.class);
		getExtras().putInt("streamId", streamItem.getStreamId());
		getExtras().putParcelable("streamItem", streamItem);
	}
	
	@Override
	public View render(View convertView, Context context, FeedView webFeedView) {
		Logger.log("ttt rendering feedlette");
		
		ViewHolder holder;
		// A null convertView means a fresh row is inflated and its children are looked up once.
		// Otherwise the holder stored in the recycled row's tag is reused.
		if (convertView == null) {
			Logger.log("ttt convertView is null");
			
			convertView = getInflater(context).inflate(layout, null);
			holder = new ViewHolder();
			
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.messageView = (TextView) convertView.findViewById(R.id.message);
			holder.thumbnailView = (SmartImageView) convertView.findViewById(R.id.thumbnail);
			holder.timeAgoView = (TextView) convertView.findViewById(R.id.time_ago);
			holder.commentCountView = (TextView) convertView.findViewById(R.id.comment_count);
			holder.likeCountView = (TextView) convertView.findViewById(R.id.like_count);
			
			convertView.setTag(holder);
		} else {
			Logger.log("ttt convertView is NOT null");
			holder = (ViewHolder) convertView.getTag();
		}
		// The name and time are upper-cased for display, so a time text of "2 hours ago" becomes
		// "2 HOURS AGO".
		holder.nameView.setText(streamItem.getDisplayName().toUpperCase());
		holder.messageView.setText(streamItem.getMessage());
		holder.thumbnailView.setImageUrl(streamItem.getPrimaryPicture());
		holder.timeAgoView.setText(streamItem.getWhen().toUpperCase());

		// A counter is hidden at zero instead of showing 0, and it is shown again when a recycled
		// row gets an item with a positive count.
		if (streamItem.getCommentCount() > 0) {
			holder.commentCountView.setVisibility(View.VISIBLE);
			holder.commentCountView.setText(String.valueOf(streamItem.getCommentCount()));
		} else {
			holder.commentCountView.setVisibility(View.GONE);
		}
		
		if (streamItem.getLikeCount() > 0) {
			holder.likeCountView.setVisibility(View.VISIBLE);
			holder.likeCountView.setText(String.valueOf(streamItem.getLikeCount()));
		} else {
			holder.likeCountView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView nameView;
		public TextView messageView;
		public TextView timeAgoView;
		public TextView commentCountView;
		public TextView likeCountView;
		public TextView actionView;
		public SmartImageView thumbnailView;
	}
}
