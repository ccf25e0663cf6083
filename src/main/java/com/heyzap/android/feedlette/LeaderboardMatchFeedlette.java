/*
 * Shows a leaderboard comparison row with this player's score, the other player's score and a
 * center text. Inflated layouts are reused through the view holder pattern.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import org.json.heyzap.JSONObject;

public class LeaderboardMatchFeedlette extends Feedlette {
				
	/**
	 * Missing keys become empty strings; a null object leaves all three fields null.
	 */
	public LeaderboardMatchFeedlette(JSONObject jobj) {
		super(R.layout.leaderboard_match_feedlette);
		
		if (jobj != null) {
			this.selfDisplayScore = jobj.optString("self_display_score", "");
			this.otherDisplayScore = jobj.optString("other_display_score", "");
			this.centerText = jobj.optString("number", "");
		}
	}	
	
	public LeaderboardMatchFeedlette(String selfDisplayScore, String otherDisplayScore, String centerText) {
		super(R.layout.leaderboard_match_feedlette);
		this.selfDisplayScore = selfDisplayScore;
		this.otherDisplayScore = otherDisplayScore;
		this.centerText = centerText;
	}
	
	/**
	 * Holds the looked-up child views so a reused row can skip findViewById.
	 */
	static class ViewHolder {
		FrameLayout wrapper;
		LinearLayout linearLayout;
		RelativeLayout container;
		HeyzapTextView selfDisplayScore;
		HeyzapTextView otherDisplayScore;
		HeyzapTextView centerText;
	}

	String selfDisplayScore;
	String otherDisplayScore;
	String centerText;


	/**
	 * A convertView must come from this layout and carry its ViewHolder tag, because the tag is
	 * cast without a check. Both scores are set as HTML, while the center text is plain.
	 */
	public View render(View convertView, Context context, FeedView webFeedView) {
		this.context = context;
		
		ViewHolder holder;

		if (convertView == null) {
			convertView = getInflater(context).inflate(layout, null);

			holder = new ViewHolder();
			holder.wrapper = (FrameLayout) convertView.findViewById(R.id.wrapper);
			holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linear_layout);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
			holder.selfDisplayScore = (HeyzapTextView) convertView.findViewById(R.id.self_display_score);
			holder.otherDisplayScore = (HeyzapTextView) convertView.findViewById(R.id.other_display_score);
			holder.centerText = (HeyzapTextView) convertView.findViewById(R.id.center_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.selfDisplayScore.setHtmlText(this.selfDisplayScore, false);
		holder.otherDisplayScore.setHtmlText(this.otherDisplayScore, false);
		holder.centerText.setText(this.centerText);

		return convertView;
	}
	
	/**
	 * The setters only change fields; the view shows the new values on the next render.
	 */
	public void setSelfDisplayScore(String str) {
		this.selfDisplayScore = str;
	}
	

	public void setOtherDisplayScore(String str) {
		this.otherDisplayScore = str;
	}
	
	public void setCenterText(String str) {
		this.centerText = str;
	}
}
