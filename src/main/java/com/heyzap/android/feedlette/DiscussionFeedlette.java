/*
 * Turns one discussion JSON object into a feed row that opens StreamDetails when tapped. The
 * constructor parses a DiscussionStreamItem and stores it through setTip. It then fills the
 * inherited extras with the title, the item and the empty-state parameters that the details screen
 * receives. The click listener copies those extras into an Intent when the row is tapped. render
 * reuses a recycled row when it is given one, finding child views only once and caching them in a
 * ViewHolder tag, and then fills the row from the current item.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.view.FacesView;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DiscussionFeedlette extends Feedlette {
	
	/**
	 * This is the item that render draws and the extras carry. Change it only through setTip, so
	 * the extras' streamId and streamItem stay in step with it.
	 */
	private DiscussionStreamItem tip;
	
	public DiscussionFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.discussion_feedlette);
		// This must run before the title line below, which reads tip's game; until setTip runs,
		// tip is null.
		setTip(new DiscussionStreamItem(jobj));
		setClickIntentClass(StreamDetails.class);
		WebFeedViewParams params = new WebFeedViewParams();
		params.emptyText = "No replies yet.\nAdd your voice to the discussion!";
		// A game named Chess gives the title "Chess Discussion".
		getExtras().putString("title", String.format("%s Discussion", tip.getGame().getName()));
		getExtras().putParcelable("streamItem", tip);
		getExtras().putParcelable("webFeedViewParams", params);
		
		// The extras are read when the tap happens, not when the listener is made, so a later
		// setTip changes what the next tap sends.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), StreamDetails.class);
				i.putExtras(getExtras());
				getContext().startActivity(i);
			}
		});
	}
	
	public void setTip(DiscussionStreamItem tip) {
		this.tip = tip;
		getExtras().putInt("streamId", tip.getStreamId());
		getExtras().putParcelable("streamItem", tip);
	}
	
	@Override
	public View render(View convertView, Context context, FeedView webFeedView) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so the layout is inflated and each
		// child is looked up once. A recycled row already carries its holder in its tag.
		if (convertView == null) {
			convertView = getInflater(context).inflate(layout, null);
			holder = new ViewHolder();
			holder.messageView = (TextView) convertView.findViewById(R.id.message);
			holder.usernameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.faceContainerView = (FacesView) convertView.findViewById(R.id.user_icons);
			holder.whenView = (TextView) convertView.findViewById(R.id.when);
			holder.userPictureView = (SmartImageView) convertView.findViewById(R.id.user_picture);
			holder.commentBlock = convertView.findViewById(R.id.comment_block);
			holder.likeBlock = convertView.findViewById(R.id.like_block);
			holder.commentCount = (TextView) convertView.findViewById(R.id.comment_count);
			holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.userPictureView.setImageUrl(tip.getPrimaryPicture());
		holder.usernameView.setText(tip.getGameDetailsHeadline());
		holder.whenView.setText(tip.getWhoWhen());
		holder.messageView.setText(tip.getMessage());
		// With zero comments the whole block is hidden instead of showing 0, and a recycled row is
		// made visible again when its new item has a positive count; likes follow the same rule.
		if (tip.getCommentCount() > 0) {
			holder.commentBlock.setVisibility(View.VISIBLE);
			holder.commentCount.setText(Integer.toString(tip.getCommentCount()));
		} else {
			holder.commentBlock.setVisibility(View.GONE);
		}
		
		if (tip.getLikeCount() > 0) {
			holder.likeBlock.setVisibility(View.VISIBLE);
			holder.likeCount.setText(Integer.toString(tip.getLikeCount()));
		} else {
			holder.likeBlock.setVisibility(View.GONE);
		}
		
		holder.faceContainerView.setFaceUrls(tip.getFaceUrls(), 2, 5);
		// The faces strip shows only when there are at least two face URLs, so a single URL hides
		// it.
		holder.faceContainerView.setVisibility(tip.getFaceUrls().size() >= 2 ? View.VISIBLE : View.GONE);
		
		return convertView;
	}
	
	static class ViewHolder {
		public TextView messageView;
		public TextView usernameView;
		public TextView whenView;
		public TextView commentCount;
		public TextView likeCount;
		public View commentBlock;
		public View likeBlock;
		public FacesView faceContainerView;
		public SmartImageView userPictureView;
		public TextView unreadCommentsView;
	}
	protected static final int LINK_COLOR = 0xff3c7fb9;
}
