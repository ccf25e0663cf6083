/*
 * Builds a full-height FrameLayout with the transparent action-bar background, optionally overlaid
 * with divider images pinned to its left or right edge. Width is either wrap content or
 * buttonWidth passed through Utils.getScaledSize. The shorter constructors default the width to
 * BUTTON_WIDTH, 46.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class ActionBarTransparentButton extends FrameLayout {
	private static int BUTTON_WIDTH = 46;

	public ActionBarTransparentButton(Context ctx, final boolean leftSeparator, final boolean rightSeparator, final int buttonWidth, final boolean wrapContent) {
		
		super(ctx);
		
		// When wrapContent is true, buttonWidth is ignored entirely.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wrapContent ? LayoutParams.WRAP_CONTENT : Utils.getScaledSize(buttonWidth), LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		setBackgroundResource(R.drawable.action_bar_transparent_button);

		if (leftSeparator) {
			ImageView leftDivider = new ImageView(getContext());
			leftDivider.setImageResource(R.drawable.ic_divider);

			// Gravity LEFT inside the FrameLayout pins the divider to the left edge over the full
			// height; the right divider mirrors this.
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.LEFT);
			this.addView(leftDivider, p);
		}

		if (rightSeparator) {
			ImageView rightDivider = new ImageView(getContext());
			rightDivider.setImageResource(R.drawable.ic_divider);

			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, Gravity.RIGHT);
			this.addView(rightDivider, p);
		}
	}
	
	public ActionBarTransparentButton(Context ctx, final boolean leftSeparator, final boolean rightSeparator, final boolean wrapContent) {
		this(ctx, leftSeparator, rightSeparator, ActionBarTransparentButton.BUTTON_WIDTH, wrapContent);
	}
	
	/**
	 * Always uses the fixed BUTTON_WIDTH, never wrap content.
	 */
	public ActionBarTransparentButton(Context ctx, final boolean leftSeparator, final boolean rightSeparator) {
		this(ctx, leftSeparator, rightSeparator, ActionBarTransparentButton.BUTTON_WIDTH, false);
	}
}
