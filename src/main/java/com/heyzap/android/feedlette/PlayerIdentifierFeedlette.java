/*
 * Shows one player's in-game identity as a feed row with an add-me button. The constructor takes
 * the user, the identity string and the game from the JSON and fails at once if any of them is
 * missing. render binds the cached views, makes both the name area and the icon open the user's
 * details screen, and records itself in the holder. setCompleted updates the button only while
 * that holder still belongs to this feedlette. Because render reapplies the completed flag, a
 * completion that arrives while the row is recycled or not yet drawn is kept.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.AddMeButton;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayerIdentifierFeedlette extends Feedlette {
	
	private User user;
	private Game game;
	private String playerId;
	/**
	 * This is the holder of the row last rendered for this item. Because rows are recycled, it may
	 * now be showing another feedlette, and holder.feedlette tells the two apart.
	 */
	private ViewHolder holder;
	/**
	 * Once set, the flag stays set, and render applies it again on each bind so that a rebuilt or
	 * recycled row still shows the completed button.
	 */
	public boolean completed = false;
	/**
	 * A missing user, identity or game throws IllegalArgumentException, so a feed skips the item
	 * instead of rendering a row with null fields.
	 */
	public PlayerIdentifierFeedlette(JSONObject jobj) {
		super(R.layout.game_identity_feedlette);
		try {
			this.user = User.createOrUpdate(jobj.getJSONObject("user"));
			this.playerId = jobj.getString("identity");
			this.game = Game.createOrUpdate(jobj.getJSONObject("mobile_game"));
			Logger.log("jobj", jobj);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}
	@Override
	public View render(View convertView, final Context context, FeedView feedView) {
		if (convertView == null) {
			// Inflation is left to the base class render; the holder is built only for a new row.
			convertView = super.render(convertView, context, feedView);
			holder = new ViewHolder();
			holder.userIconView = (SmartImageView) convertView.findViewById(R.id.user_icon);
			holder.userTextView = convertView.findViewById(R.id.user_text);
			holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.userGameID = (TextView) convertView.findViewById(R.id.user_info);
			holder.addMeButton = (AddMeButton) convertView.findViewById(R.id.user_action_button);
			holder.topShadow = convertView.findViewById(R.id.top_shadow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Claiming the shared holder means setCompleted on the row's previous owner no longer
		// touches this button.
		holder.feedlette = this;
		holder.userIconView.setImage(user.getIcon(), R.drawable.default_user_photo);

		holder.userNameView.setText(user.getDisplayName());
		holder.userGameID.setText(playerId);

		holder.addMeButton.setUser(user, playerId);
		holder.addMeButton.setGame(game);
		// The first row hides its top shadow, and every later row shows it.
		holder.topShadow.setVisibility(this.isFirst() ? View.GONE : View.VISIBLE);
		
		// A new listener is made on each bind, so a recycled row opens this feedlette's user and
		// not the user it showed before.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserDetails.class);
				intent.putExtra("user", PlayerIdentifierFeedlette.this.user);
				context.startActivity(intent);
			}
		};
		holder.userTextView.setOnClickListener(listener);
		holder.userIconView.setOnClickListener(listener);
		
		if (this.completed) {
			this.setCompleted();
		}
		
		return convertView;
	}
	
	public UserIdentifier getUser() {
		return this.user;
	}
	
	/**
	 * This may be called before any render; holder is then null, only the flag is set, and the
	 * next render applies it.
	 */
	public void setCompleted() {
		this.completed = true;
		if(holder != null && holder.feedlette == this)
			holder.addMeButton.setCompleted();
	}
	
	@Override
	public String toString() {
		return user.getDisplayName();
	}
	
	static class ViewHolder {
		public TextView userNameView;
		public TextView userGameID;
		public SmartImageView userIconView;
		public AddMeButton addMeButton;
		public View userTextView;
		public View topShadow;
		public PlayerIdentifierFeedlette feedlette;
	}
}
