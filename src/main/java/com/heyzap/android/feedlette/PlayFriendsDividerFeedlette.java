/*
 * Divider row for play-friends lists that supplies its own background and draws its label on one
 * line, ellipsized at the end.
 */
package com.heyzap.android.feedlette;

import android.text.TextUtils;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayFriendsDividerFeedlette extends DividerFeedlette {
	public PlayFriendsDividerFeedlette(String label) {
		super(label);
	}

	public PlayFriendsDividerFeedlette(JSONObject jobj) throws JSONException {
		super(jobj);
	}

	@Override protected Integer getBackgroundResource() {
		return R.drawable.play_friends_divider_bg;
	}

	@Override
	public void updateLabel() {
		// Skips the update when no view exists or its tag now belongs to another feedlette, so a
		// recycled view is not overwritten with this label.
		if(feedletteView == null || feedletteView.getTag() != this) return;
		TextView v = (TextView)feedletteView.findViewById(R.id.label);
		v.setSingleLine();
		v.setEllipsize(TextUtils.TruncateAt.END);
		v.setText(label);
		v.setPadding(0,0,0, Utils.getScaledSize(1));
	}


}
