/*
 * Fills the header of a discussion's detail screen from a discussion stream item. setStreamItem
 * binds the poster's name and picture, the game picture and the time. It also wires taps: the
 * user's picture and name open that user's details, and the game picture opens the game's details.
 * When the item has a first comment, the discussion message becomes the topic line and the comment
 * becomes the body; otherwise the message is the body and the topic line is hidden.
 */
package com.heyzap.android.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.StreamItem;

public class DiscussionDetailsHeader extends StreamItemHeader {

	DiscussionStreamItem tip;

	public DiscussionDetailsHeader(HeyzapActivity context) {
		super(context, R.layout.discussion_details_header);
	}

	@Override
	public void setStreamItem(StreamItem streamItem) {
		super.setStreamItem(streamItem);
		// The cast throws ClassCastException for any other kind of stream item, so only discussion
		// items may be passed here.
		this.tip = (DiscussionStreamItem) streamItem;

		TextView whenView = (TextView) findViewById(R.id.when);
		TextView topicView = (TextView) findViewById(R.id.topic);
		TextView messageView = (TextView) findViewById(R.id.message);
		SmartImageView primaryPictureView = (SmartImageView) findViewById(R.id.primary_picture);
		TextView usernameView = (TextView) findViewById(R.id.user_name);
		SmartImageView userPictureView = (SmartImageView) findViewById(R.id.user_picture);

		// Both the user's picture and name share this one listener. It reads tip at click time, so
		// a later setStreamItem call changes where it navigates.
		View.OnClickListener gotoUser = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), UserDetails.class);
				intent.putExtra("user", tip.getUser());
				v.getContext().startActivity(intent);
			}
		};
		userPictureView.setOnClickListener(gotoUser);
		usernameView.setOnClickListener(gotoUser);

		primaryPictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), GameDetails.class);
				intent.putExtra("game", tip.getGame());
				v.getContext().startActivity(intent);
			}
		});

		primaryPictureView.setImageUrl(tip.getGamePicture());
		userPictureView.setImageUrl(tip.getPrimaryPicture());
		usernameView.setText(tip.getPostedBy());
		whenView.setText(tip.getWhen());
		if (tip.getFirstComment() == null) {
			messageView.setText(tip.getMessage());
			topicView.setVisibility(View.GONE);
		} else {
			topicView.setText(tip.getMessage());
			messageView.setText(tip.getFirstComment());
			// VISIBLE is set explicitly because an earlier item without a comment may have left
			// the topic view hidden.
			topicView.setVisibility(View.VISIBLE);
		}
	}
	
}
