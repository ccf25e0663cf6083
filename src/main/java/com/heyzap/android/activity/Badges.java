/*
 * Shows a user's badges in a four-column grid and opens BadgeDetails when a badge is tapped.
 * onCreate titles the screen for the current user, or for another user by display name, then
 * requests "get_badges" for that username. populateBadges turns the response array into table
 * rows. Achieved badges load their icon from a URL, while the rest show the blank badge drawable.
 * Each filled cell passes both the badge and the user to the details screen.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.FontUtils;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Badges extends HeyzapActivity {
	private User user;
	/**
	 * Cells per row; also used to round the cell count up to whole rows.
	 */
	private static final int COLUMNS = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badges);
		showHeaderBar();

		Bundle extras = this.getIntent().getExtras();
		this.user = extras.getParcelable("user");
		if (CurrentUser.matchesUsername(this.user.getUsername())) {
			showTitleBar("Your Badges");
		} else {
			showTitleBar(user.getDisplayName() + "'s Badges");
		}

        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("for_username", user.getUsername());
        HeyzapRestClient.get(this, "get_badges", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                populateBadges(response);
            }
        }.setLoadingText(this, "Loading badges"));
	}

	public void populateBadges(JSONObject response) {
		TableLayout badgeTable = (TableLayout) findViewById(R.id.badges);
		try {
			JSONArray badges = response.getJSONArray("badges");
			TableRow tableRow = new TableRow(this);
			// Screen density converts the 72 and 30 dp heights below into pixels; the padding
			// values are raw pixels.
			float scale = badgeTable.getContext().getResources().getDisplayMetrics().density;

			int numBadges = badges.length();
			// Rounds up to full rows so the last row is padded with empty cells and every column
			// keeps the same width; for example, 6 badges give ceil(6/4)*4 = 8 cells, two of them
			// empty.
			int numCells = (int) Math.ceil(((float) numBadges) / COLUMNS) * COLUMNS;
			for (int i = 0; i < numCells ; i++) {
				// A new row starts at each multiple of COLUMNS, so the row created before the loop
				// is replaced at i = 0 without being added.
				if (i % COLUMNS == 0) {
					tableRow = new TableRow(this);
					badgeTable.addView(tableRow);
				}
				
				LinearLayout cell = new LinearLayout(this);
				
				// Cells past the end of the array stay empty, and a badge that fails to parse also
				// leaves an empty cell that still takes its place.
				if (i < numBadges ) {
					try {
						final Badge badge = new Badge(badges.getJSONObject(i));
						
						SmartImageView badgeIcon = new SmartImageView(this);
						badgeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						if (badge.hasAchieved()) {
							badgeIcon.setImageUrl(badge.getIconUrl(), Integer.valueOf(R.drawable.blank_badge));
						} else {
							badgeIcon.setImageResource(R.drawable.blank_badge);
						}

						TextView badgeNameField = new TextView(this);
						badgeNameField.setText(badge.getName());
						badgeNameField.setTextColor(0xff555555);
						badgeNameField.setTypeface(FontUtils.boldTypeface);
						badgeNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						badgeNameField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						
						cell.setOrientation(LinearLayout.VERTICAL);
						cell.setPadding(10, 5, 10, 0);
						cell.addView(badgeIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (72 * scale)));
						cell.addView(badgeNameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (30 * scale)));

						cell.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent badgeActivity = new Intent(Badges.this, BadgeDetails.class);
								badgeActivity.putExtra("badge", badge);
								badgeActivity.putExtra("user", user);
								startActivity(badgeActivity);
							}
						});
					} catch (JSONException e) {
						/* ignore */
					}
				}
				
				// Zero width with weight 1 splits each row's width equally among its cells.
				tableRow.addView(cell, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
