/*
 * Feed row for one achievement: the constructor copies name, description and image address out of
 * the JSON object, and render puts them into the row's icon and two text views each time the row
 * is drawn.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONObject;

/**
 * One achievement of a game: its image, name and description.
 */
public class AchievementFeedlette extends Feedlette {
	private String name;
	private String description;
	private String imageUrl;

	public AchievementFeedlette(JSONObject jobj) {
		super(R.layout.achievement_feedlette);
		name = jobj.optString("name");
		description = jobj.optString("description");
		// The two texts become empty strings when their keys are absent, but a missing image
		// address stays null.
		imageUrl = jobj.optString("image_url", null);
	}

	@Override
	public View render(View convertView, Context context, FeedView feedView) {
		// The base class inflates only when there is no view to reuse, so all three views are set
		// again below to overwrite what a recycled row showed.
		View v = super.render(convertView, context, feedView);
		((SmartImageView) v.findViewById(R.id.achievement_icon)).setImageUrl(imageUrl, R.drawable.icon_default_achievement);
		((TextView) v.findViewById(R.id.achievement_name)).setText(name);
		((TextView) v.findViewById(R.id.achievement_description)).setText(description);
		return v;
	}
}
