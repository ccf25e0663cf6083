/*
 * Shows one user identifier as a row with an icon, name, info line and action button. A tap on the
 * name or icon opens a Messages screen with that user passed as otherUser. Rows are recycled, and
 * holder.feedlette records which feedlette owns the row, so setCompleted changes only the button
 * of its own row.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.ExternalUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.UserActionButton;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserMessageFeedlette extends Feedlette {
	private Game shareGame;
	private ViewHolder holder;
	private UserIdentifier userId;
    public boolean completed = false;

	public UserMessageFeedlette(UserIdentifier user) {
		super(R.layout.user_feedlette2);
		userId = user;
	}

	/**
	 * Parses the user with User.createOrUpdate and sets nothing else. A JSONException only prints
	 * its trace and is not rethrown.
	 */
	public UserMessageFeedlette(JSONObject jobj) {
		super(R.layout.user_feedlette2);
		try {
			userId = User.createOrUpdate(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public View render(View vExisting, Context context, FeedView feed) {
		View v;
		if (vExisting == null) {
			v = super.render(vExisting, context, feed);
			holder = new ViewHolder();
			holder.userIconView = (SmartImageView) v.findViewById(R.id.user_icon);
			holder.userTextView = v.findViewById(R.id.user_text);
			holder.userNameView = (TextView) v.findViewById(R.id.user_name);
			holder.userInfoView = (TextView) v.findViewById(R.id.user_info);
			holder.userActionButton = (UserActionButton) v.findViewById(R.id.user_action_button);
			v.setTag(holder);
		} else {
			v = vExisting;
			holder = (ViewHolder) v.getTag();
		}
		
		// Claims the recycled row for this feedlette before filling it, which setCompleted relies
		// on.
		holder.feedlette = this;

			holder.userIconView.setImage(userId.getIcon(), R.drawable.default_user_photo);
			holder.userNameView.setText(userId.getDisplayName());
			// Hidden first and then revealed only by a matching case, so a recycled row does not
			// show a previous user's info line.
			holder.userInfoView.setVisibility(View.GONE);

			if (userId instanceof User) {
				User user = (User) userId;
				if (user.getReasonMessage() != null){
					holder.userInfoView.setText(user.getReasonMessage());
					holder.userInfoView.setVisibility(View.VISIBLE);
				} else if (user.getLastCheckedIn() != null) {
					holder.userInfoView.setText("Checked in " + user.getLastCheckedIn());
					holder.userInfoView.setVisibility(View.VISIBLE);
				}
			}

			if (userId instanceof ContactUser) {
				// Phone contacts show their key through PhoneNumberUtils.formatNumber, so it reads
				// as a formatted number; any other contact method shows the raw key.
				if (userId.getMethod().equals("phone")){

					holder.userInfoView.setText(PhoneNumberUtils.formatNumber(userId.getKey()));					
				}else{
					holder.userInfoView.setText(userId.getKey());
				}
				
				holder.userInfoView.setVisibility(View.VISIBLE);
			}
			if (userId instanceof ExternalUser) {
				if (userId.getMethod().equals("facebook")) {
					holder.userInfoView.setText("(from facebook)");
				} else if (userId.getMethod().equals("twitter")){
					holder.userInfoView.setText(String.format("twitter: %s",userId.getKey()));
				}
				holder.userInfoView.setVisibility(View.VISIBLE);
			}

		holder.userActionButton.setUserIdentifier(userId);
		Logger.log("in render", shareGame, holder.userActionButton);
		if (shareGame != null)
			holder.userActionButton.setShareGame(shareGame);
		

		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (userId instanceof User){
				User user = ((User) userId);
					// Only a User can open a conversation, and the Intent carries it under
					// otherUser. Taps on other identifier types do nothing.
					Intent feedView = new Intent(context, Messages.class);
					feedView.putExtra("otherUser",user);
				 	context.startActivity(feedView);
				}
				
			}
		};
		holder.userTextView.setOnClickListener(listener);
		holder.userIconView.setOnClickListener(listener);
		
		// A completion flagged while the row showed another item is applied here.
		if (completed)
		setCompleted();

		return v;
	}

	public void setShareGame(Game game){
        Logger.log("share game set", game);
		shareGame = game;
	}
	public UserIdentifier getUser(){
		return userId;
	}
	
	/**
	 * Sets the flag first so a later render can apply it. The button is updated now only if the
	 * last rendered holder still belongs to this feedlette.
	 */
	public void setCompleted(){
       this.completed = true;
		if (holder != null && holder.feedlette == this)
			holder.userActionButton.setCompleted();
	}
	
	@Override
	public String toString(){
		return userId.getDisplayName();
	}


	static class ViewHolder {
		UserMessageFeedlette feedlette;
		SmartImageView userIconView;
		View userTextView;
		TextView userNameView;
		TextView userInfoView;
		UserActionButton userActionButton;
	}

}
