/*
 * Shows one user identifier as a row with an icon, display name, info line and action button.
 * Tapping the name or icon opens the user's page when the identifier is a User. Rows are recycled,
 * and the feedlette keeps the holder from its last render so setCompleted can update the button
 * only while that row still belongs to it.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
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

public class UserFeedlette extends Feedlette {
	private Game shareGame;
	private ViewHolder holder;
	private UserIdentifier userId;
    public boolean completed = false;

	public UserFeedlette(UserIdentifier user) {
		super(R.layout.user_feedlette2);
		userId = user;
	}

	/**
	 * Builds or updates a User from the JSON and also stores it in the extras under user, as a
	 * parcelable.
	 */
	public UserFeedlette(JSONObject jobj) {
		super(R.layout.user_feedlette2);
		try {
			userId = User.createOrUpdate(jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getExtras().putParcelable("user", (User) userId);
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
		
		// Marks this feedlette as the current owner of the recycled row; setCompleted checks this
		// before touching the button.
		holder.feedlette = this;

			holder.userIconView.setImage(userId.getIcon(), R.drawable.default_user_photo);
			holder.userNameView.setText(userId.getDisplayName());
			// The info line starts hidden and is shown by the matching case. A User's reason
			// message wins over its last check-in, a contact shows its key, and an external user
			// shows its network.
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
				holder.userInfoView.setText(userId.getKey());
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
		// A share game reaches the button only if setShareGame ran before this render.
		if (shareGame != null)
			holder.userActionButton.setShareGame(shareGame);
		

		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (userId instanceof User)
				((User) userId).openActivity(context);
				
			}
		};
		holder.userTextView.setOnClickListener(listener);
		holder.userIconView.setOnClickListener(listener);
		
		// Reapplies a completion that was set while the row was showing another item.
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
	 * Always records the flag. The button is updated now only if the last rendered holder still
	 * shows this feedlette; otherwise the next render applies it.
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
		UserFeedlette feedlette;
		SmartImageView userIconView;
		View userTextView;
		TextView userNameView;
		TextView userInfoView;
		UserActionButton userActionButton;
	}

}
