/*
 * Adds a small white, bold count badge to a tab indicator, pinned to the top-right corner of the
 * tab. The badge starts hidden, and setNotificationCount shows it with a capped count or hides it
 * again.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;
import com.heyzap.android.util.Utils;

public class NotificationTabIndicatorView extends TabIndicatorView {

	private TextView notificationCountView;


	public NotificationTabIndicatorView(Context context, boolean isLeft, boolean isRight,
			ImageView previousTabDivider, ImageView nextTabDivider, TabType type) {
		super(context, isLeft, isRight, previousTabDivider, nextTabDivider, type);
		// The badge is built after the super constructor so that getContext() is available. It
		// starts GONE, so nothing shows until a positive count arrives.
		notificationCountView = new TextView(getContext());
		notificationCountView.setGravity(Gravity.CENTER_HORIZONTAL);
		notificationCountView.setVisibility(View.GONE);
		notificationCountView.setTextColor(Color.WHITE);
		notificationCountView.setBackgroundResource(R.drawable.notify_alert);
		notificationCountView.setTextSize(12);
		notificationCountView.setTypeface(FontUtils.boldTypeface);
		FrameLayout.LayoutParams notificationCountLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		// Top and right margins of 4 scaled units keep the badge just inside the corner instead of
		// touching the tab edge.
		notificationCountLayout.setMargins(0, Utils.getScaledSize(4), Utils.getScaledSize(4), 0);
		this.addView(notificationCountView, notificationCountLayout);
	}

	public void setNotificationCount(int aNotificationCount) {
		if(aNotificationCount > 0) {
			// Counts above 20 collapse to "20+", so 25 shows "20+" and 20 shows "20". Zero or
			// negative counts only hide the badge and leave the old text in place.
			String countString = aNotificationCount > 20 ? "20+" : String.valueOf(aNotificationCount);
			notificationCountView.setText(countString);
			notificationCountView.setVisibility(View.VISIBLE);
		} else {
			notificationCountView.setVisibility(View.GONE);
		}
	}

}
