/*
 * Builds a promoted-game row from a list of candidate games and renders it with the game layout,
 * always showing the promoted marker. The constructor picks the game, stores it and a promoted
 * flag in the extras, and formats the check-in text once. render then fills the icon, name, price,
 * check-in count and player faces through a ViewHolder cached on the view tag.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.FacesView;
import com.heyzap.android.view.FeedView;

import java.text.NumberFormat;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PromotionFeedlette extends Feedlette {
	private Game game;
	private String checkinDetailsText;
	
	public PromotionFeedlette(JSONObject jobj) throws JSONException {
		super(R.layout.game_feedlette);
		
		JSONArray gobjs = jobj.getJSONArray("games");
		// Use the first pkg that is not already installed
		for(int i=0; i<gobjs.length(); i++) {
			game = Game.createOrUpdate(gobjs.getJSONObject(i));
			if(!game.isInstalled()) {
				break;
			}
		}
		
		// An empty games array leaves no game, and the constructor throws so the caller builds no
		// row for it.
		if(game == null) {
			throw new RuntimeException("No game to promote!  This is not a crashing error.");
		}

		getExtras().putParcelable("game", game);
		getExtras().putBoolean("promoted", true);
		// Example: 12345 check-ins become "12,345 check ins" in a locale that groups digits with
		// commas.
		checkinDetailsText = NumberFormat.getInstance().format(game.getTotalCheckins()) + " check ins";
	}

	@Override
	public View render(View v, Context context, FeedView feedView) {
		ViewHolder holder = null;

		// A null view is inflated and given a fresh holder; otherwise the holder comes back from
		// the view tag.
		if (v == null) {
			LayoutInflater mInflater = getInflater(context);
			v = mInflater.inflate(layout, null);

			holder = new ViewHolder();
			holder.pictureView = (SmartImageView) v.findViewById(R.id.icon);
			holder.gameNameView = (TextView) v.findViewById(R.id.action);
			holder.checkinDetailsView = (TextView) v.findViewById(R.id.checkin_count);
			holder.faceContainerView = (FacesView) v.findViewById(R.id.user_icons);
			holder.promotedView = (TextView) v.findViewById(R.id.promoted);
			holder.priceView = (TextView)v.findViewById(R.id.price);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.pictureView.setImage(game.getIcon(), R.drawable.default_games_icon);
		holder.gameNameView.setText(game.getName());
		holder.priceView.setText(game.getPrice());
		
		if(this.checkinDetailsText != null) {
			holder.checkinDetailsView.setText(this.checkinDetailsText);
			holder.checkinDetailsView.setVisibility(View.VISIBLE);
		} else {
			holder.checkinDetailsView.setVisibility(View.GONE);
		}
		
		// Set to visible on every render, since the same layout is shared with rows that may hide
		// this marker.
		holder.promotedView.setVisibility(View.VISIBLE);
		
		// The face URLs come from the game, and the two numeric limits are passed to FacesView as
		// given.
		holder.faceContainerView.setFaceUrls(game.getPlayerFaceUrls(), 3, 5);

		return v;	
	
	}

	/**
	 * Caches child view lookups so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		SmartImageView pictureView;
		TextView gameNameView;
		TextView checkinDetailsView;
		FacesView faceContainerView;
		TextView promotedView;
        public TextView priceView;
	}
	
	
}
