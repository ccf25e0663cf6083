/*
 * Shows one badge's name, icon and text for a given user. The user always comes from the extras.
 * The badge either arrives with them or, when absent, is fetched from "get_badge" using the
 * username and the badge_type extra. init runs once a badge is available. Missing extras close the
 * activity with a toast.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class BadgeDetails extends HeyzapActivity {
	/**
	 * Whose badge this is; compared with the current user to choose between the completion message
	 * and the clue.
	 */
	private User user;
	private Badge badge;
	private String badgeType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_details);
		showHeaderBar();
		Bundle extras = getIntent().getExtras();
		
		if (extras == null) {
			Toast.makeText(this, "Failed to load badge", Toast.LENGTH_LONG).show();
			finish();
		} else {
			user = extras.getParcelable("user");
			badge = extras.getParcelable("badge");
			if (badge == null) {
				badgeType = extras.getString("badge_type");
				loadBadge();
			} else {
				init();
			}
		}
	}
	
	public void init() {
		TextView badgeNameField = (TextView) findViewById(R.id.badge_name);
		badgeNameField.setText(badge.getName());

		SmartImageView badgeIcon = (SmartImageView) findViewById(R.id.badge_icon);
		TextView badgeDetailsField = (TextView) findViewById(R.id.badge_details);

		// The blank badge drawable is passed along with the icon URL.
		badgeIcon.setImageUrl(badge.getIconUrl(), Integer.valueOf(R.drawable.blank_badge));
		
		// Only the signed-in user viewing their own achieved badge gets the completion message and
		// the unlocked marker, with the hint hidden; the other two branches both show the clue.
		if (CurrentUser.matchesUsername(user.getUsername()) && badge.hasAchieved()) {
			badgeDetailsField.setText(badge.getCompleteMessage());
			findViewById(R.id.unlocked).setVisibility(View.VISIBLE);
			findViewById(R.id.hint).setVisibility(View.GONE);
		} else if (!CurrentUser.matchesUsername(user.getUsername()) && badge.hasAchieved()) {
			badgeDetailsField.setText(badge.getClue());
		} else {
			badgeDetailsField.setText(badge.getClue());
		}
	}
	
	public void loadBadge() {
		HeyzapRequestParams requestParams = new HeyzapRequestParams();
		requestParams.put("for_username", user.getUsername());
		requestParams.put("for_badge", badgeType);
		Logger.log("get_badge?for_badge=" + badgeType);
		
		HeyzapRestClient.get(this, "get_badge", requestParams, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// If the response has no badge, or the badge fails to parse, init never runs and
				// the fields stay as the layout left them.
				if (response.has("badge")) {
					try {
						badge = new Badge(response.getJSONObject("badge"));
						init();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.setLoadingText(this, "Loading..."));
	}
}
