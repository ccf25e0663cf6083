/*
 * Shows one private message as a comment-style row. It can be built from server JSON or from a
 * Message object, and the latter may also post the message when asked and not yet posted. Both
 * constructors store the sender in the extras under "user". render fills the comment layout
 * through a cached ViewHolder and hides the like button and like text that layout carries.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Message;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PrivateMessageFeedlette extends Feedlette {
	private User user;
	private String message;
	private String createdAt;

	public PrivateMessageFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.comment_stream_feedlette);
		this.user = User.createOrUpdate(jobj.getJSONObject("user"));
		this.message = jobj.getString("text");
		// created_at is turned into relative text once here, so the shown age stays fixed across
		// re-renders.
		this.createdAt = Utils.getRelativeTime(jobj.getString("created_at"));
		getExtras().putParcelable("user", this.user);
	}

	public PrivateMessageFeedlette(Message message, boolean postMessage) {
		super(R.layout.comment_stream_feedlette);
		this.user = message.getUser();
		this.message = message.getText();
		this.createdAt = message.getTimeAgo();
		getExtras().putParcelable("user", this.user);
		// Posting happens only when requested and the message is not already posted, so rebuilding
		// a row for a sent message does not post it again.
		if(postMessage && !message.isPosted())
			message.post(this.getContext());
	}

	@Override
	public View render(View v, final Context context, FeedView feedView) {
		ViewHolder holder = null;

		// A null view is inflated and tagged with a new holder; a recycled view reuses the holder
		// from its tag.
		if (v == null) {
			LayoutInflater mInflater = getInflater(context);
			v = mInflater.inflate(layout, null);

			holder = new ViewHolder();
			holder.iconView = (SmartImageView) v.findViewById(R.id.icon);
			holder.userView = (TextView)v.findViewById(R.id.user);
			holder.commentView = (TextView) v.findViewById(R.id.comment);
			holder.whenView = (TextView) v.findViewById(R.id.when);
			holder.button = (ImageView) v.findViewById(R.id.like_button);
			holder.likeText = (TextView) v.findViewById(R.id.like);

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.iconView.setImage(user.getIcon(), R.drawable.default_user_photo);
		holder.userView.setText(user.getDisplayName());
		holder.commentView.setText(this.message);
		holder.whenView.setText(createdAt);
		// The like controls are hidden on every render so a recycled view never shows them in a
		// message row.
		holder.button.setVisibility(View.GONE);
		holder.likeText.setVisibility(View.GONE);

		return v;
	}

	static class ViewHolder {
		SmartImageView iconView;
		TextView userView;
		TextView commentView;
		TextView whenView;
		ImageView button;
		TextView likeText;
	}

}
