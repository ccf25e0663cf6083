/*
 * Builds a smaller game row. The constructor creates or updates a Game, stores it in the extras as
 * "game", sets Players as the click target, and keeps an optional details line taken only from
 * display_string. render reuses or inflates a tagged ViewHolder and fills in the icon, the name
 * and that details line.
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
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameSimpleFeedlette extends Feedlette {

	
	protected Game game;
	private String detailsText;

	public GameSimpleFeedlette(JSONObject jobj) throws JSONException {
		this(R.layout.game_simple_feedlette, jobj);
	}
	
	public GameSimpleFeedlette(int layout, JSONObject jobj) throws JSONException {
		super(layout);
		
		this.game = Game.createOrUpdate(jobj);
		
		this.getExtras().putParcelable("game", game);
		this.setClickIntentClass(Players.class);
	
		// Without display_string, detailsText stays null and render hides the details view.
		if (jobj.has("display_string"))
			detailsText = jobj.getString("display_string");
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
			// This cast requires a view that was produced by this class's render.
			holder = (ViewHolder)v.getTag();
		}
		
				
		if (holder.pictureView != null) {
			holder.pictureView.setImage(game.getIcon(), R.drawable.default_games_icon);
		}
		holder.gameNameView.setText(game.getName());
		
		
		// The else branch hides stale details left in a recycled row.
		if ((detailsText != null) && (holder.detailsView != null)) {
			holder.detailsView.setText(detailsText);
			holder.detailsView.setVisibility(View.VISIBLE);
		} else {
			if(holder.detailsView != null)
				holder.detailsView.setVisibility(View.GONE);
		}

		return v;
	}

	protected ViewHolder populateViewHolder(View view, ViewHolder holder) {

		Logger.log("game feedlette populator");
		
		if (holder == null)
			holder = new ViewHolder();
		
		
		holder.pictureView = (SmartImageView) view.findViewById(R.id.icon);
		holder.gameNameView = (TextView) view.findViewById(R.id.action);
		// Details go into the custom_message view, and a layout without it simply shows no
		// details.
		holder.detailsView = (TextView) view.findViewById(R.id.custom_message);

		return holder;
	}
	

	static class ViewHolder {
		SmartImageView pictureView;
		TextView gameNameView;
		TextView detailsView;
	}

	

	

}
