/*
 * One row of the level picker, built from a level's JSON. The constructor reads the fields and
 * installs a click listener. On a tap, that listener passes all the fields to the select listener
 * if one is set. render fills the name and score and applies the selected flag, which the picker
 * sets on one row.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONObject;

/**
 * One level in the leaderboard level picker. A tap reports the level to the select listener.
 */
public class LeaderboardLevelFeedlette extends Feedlette {
	private String id;
	private String name;
	private String everyoneRank;
	private String friendsRank;
	private String displayScore;
	private boolean selected = false;
	private LeaderbordLevelSelectListener levelSelectListener;

	public interface LeaderbordLevelSelectListener {
		public void onSelect(String id, String name, String everyonesRank, String friendsRank, String displayScore);
	}

	public LeaderboardLevelFeedlette(JSONObject jobj) {
		super(R.layout.leaderboard_level_feedlette);
		// optString without a default gives "" when "id" or "name" is absent.
		id = jobj.optString("id");
		name = jobj.optString("name");
		// A null default keeps absent ranks and scores null, so a listener can tell "missing"
		// apart from an empty value.
		everyoneRank = jobj.optString("everyone_rank", null);
		friendsRank = jobj.optString("friends_rank", null);
		displayScore = jobj.optString("display_score", null);
		// Stored in the field inherited from Feedlette; the listener is read at tap time, so
		// setLevelSelectListener can be called after construction.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (levelSelectListener != null) {
					levelSelectListener.onSelect(id, name, everyoneRank, friendsRank, displayScore);
				}
			}
		};
	}

	public void setLevelSelectListener(LeaderbordLevelSelectListener levelSelectListener) {
		this.levelSelectListener = levelSelectListener;
	}

	public void setSelected(boolean selected) {
		// Only the field changes here; the row shows it on its next render.
		this.selected = selected;
	}

	@Override
	public View render(View convertView, Context context, FeedView feedView) {
		View v = super.render(convertView, context, feedView);
		((TextView) v.findViewById(R.id.level_name)).setText(name);
		((TextView) v.findViewById(R.id.score_text)).setText(displayScore);
		// Applied on every render, so a recycled convertView does not keep the selection of the
		// row it showed before.
		v.setSelected(selected);
		return v;
	}
}
