/*
 * Builds a game row from JSON. The constructor creates or updates a Game, stores it in the extras
 * as "game" for the Players click target, and precomputes one details line. render inflates the
 * layout, or reuses the ViewHolder tagged on a recycled view, and fills in the icon, name, price,
 * details and player faces. Optional views are null-checked, but the name and price views are
 * required.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Players;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FacesView;
import com.heyzap.android.view.FeedView;

import java.text.NumberFormat;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameFeedlette extends Feedlette {

	
	protected Game game;
	private String checkinDetailsText;

	public GameFeedlette(JSONObject jobj) throws JSONException {
		this(R.layout.game_feedlette, jobj);
	}
	
	public GameFeedlette(int layout, JSONObject jobj) throws JSONException {
		super(layout);
		
		this.game = Game.createOrUpdate(jobj);
		
		this.getExtras().putParcelable("game", game);
		this.setClickIntentClass(Players.class);
	
		// The details text comes from the first key found, in this order: display_string,
		// last_checked_in_at, friends_count, and then total check-ins. If last_checked_in_at is
		// present but null, the text stays null and the details view is hidden, with no fallback
		// to the later keys. For example, friends_count 4 gives "4 friends playing".
		if (jobj.has("display_string"))
			checkinDetailsText = jobj.getString("display_string");
		else if (jobj.has("last_checked_in_at"))
		{
			if (!jobj.isNull("last_checked_in_at"))
				checkinDetailsText = "Last checked in: " + Utils.getRelativeTime(jobj.getString("last_checked_in_at"));
		}
		else if (jobj.has("friends_count"))
			checkinDetailsText = String.format("%d friends playing", jobj.getInt("friends_count"));
		else
			checkinDetailsText = NumberFormat.getInstance().format(game.getTotalCheckins()) + " check ins";
	}

	@Override
	public View render(View v, Context context, FeedView webFeedView) {

		ViewHolder holder;
		
		if (v == null) {
			v = getInflater(context).inflate(layout, null);
			holder = populateViewHolder(v, null);
			v.setTag(holder);
		}
		else {
			// This assumes the recycled view came from this class's render, so its tag is a
			// ViewHolder.
			holder = (ViewHolder)v.getTag();
		}
		
				
		if (holder.pictureView != null) {
			holder.pictureView.setImage(game.getIcon(), R.drawable.default_games_icon);
		}
		holder.gameNameView.setText(game.getName());
		holder.priceView.setText(game.getPrice());
		
		
		// Hiding the view when there is no text stops a recycled row from showing the previous
		// game's details.
		if ((checkinDetailsText != null) && (holder.checkinDetailsView != null)) {
			holder.checkinDetailsView.setText(checkinDetailsText);
			holder.checkinDetailsView.setVisibility(View.VISIBLE);
		} else {
			if(holder.checkinDetailsView != null)
				holder.checkinDetailsView.setVisibility(View.GONE);
		}
	
		
		if ((holder.faceContainerView != null))
			holder.faceContainerView.setFaceUrls(game.getPlayerFaceUrls(), 3, 5);

		return v;
	}

	/**
	 * Fills the given holder, or a new one if null, and any id missing from the layout leaves a
	 * null field.
	 */
	protected ViewHolder populateViewHolder(View view, ViewHolder holder) {

		Logger.log("game feedlette populator");
		
		if (holder == null)
			holder = new ViewHolder();
		
		
		holder.pictureView = (SmartImageView) view.findViewById(R.id.icon);
		holder.gameNameView = (TextView) view.findViewById(R.id.action);
		holder.checkinDetailsView = (TextView) view.findViewById(R.id.checkin_count);
		holder.faceContainerView = (FacesView) view.findViewById(R.id.user_icons);
		holder.priceView = (TextView) view.findViewById(R.id.price);

		return holder;
	}
	

	static class ViewHolder {
		SmartImageView pictureView;
		TextView gameNameView;
		TextView checkinDetailsView;
		FacesView faceContainerView;
		public TextView priceView;
	}

	

	

}
