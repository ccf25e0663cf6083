/*
 * Wraps a plain Button in a full-height LinearLayout so it fills the action bar vertically. The
 * button uses a translucent tint instead of a drawable, bold white 13sp text and 10dp side
 * padding. The outer layout gets a touch listener that briefly shows a pressed state. setText
 * forwards to the inner button, the only way callers reach it.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;

public class ActionBarIcon extends LinearLayout {

	public static int LIKE_BUTTON = R.drawable.btn_blue_drawable;
	public static int SETTINGS_BUTTON = R.drawable.btn_blue_drawable;
	public static int BACK_BUTTON = R.drawable.btn_blue_drawable;

	private static int BUTTON_TOP_BOTTOM_MARGIN = 0;
	private static int BUTTON_LEFT_MARGIN = 0;
	private static int BUTTON_RIGHT_MARGIN = 0;
	private static int BUTTON_SIDE_PADDING = 10;
	private static int BUTTON_FONT_SIZE = 13;

	private Button button;

	public ActionBarIcon(Context ctx, int buttonStyle, String text) {
		this(ctx, buttonStyle, text, null);
	}

	public ActionBarIcon(Context ctx, int buttonStyle, String text, Integer fixedWidth) {
		super(ctx);

		float scale = getContext().getResources().getDisplayMetrics().density;

		// Need to handle this in java
		ViewGroup.LayoutParams params = this.getLayoutParams();
		// A view that has just been constructed has no layout params yet, so new ones are made;
		// height is then forced to FILL_PARENT either way.
		if (params == null) {
			params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		}

		params.height = ViewGroup.LayoutParams.FILL_PARENT;
		this.setLayoutParams(params);

		button = new Button(ctx);
		button.setBackgroundColor(0x88CCFFFF);
		button.setText(text);
		button.setTextColor(0xFFFFFFFF);
		button.setPadding((int) (BUTTON_SIDE_PADDING * scale), 0, (int) (BUTTON_SIDE_PADDING * scale), 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_FONT_SIZE);
		button.setTypeface(FontUtils.boldTypeface);
		button.setShadowLayer(0.01f, 0.0f, -1.0f, 0x88000000);

		button.setClickable(false);

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(fixedWidth != null ? (int) ((fixedWidth * scale)) : LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// The margin constants are all zero, so these margins resolve to 0 px at any density.
		layout.setMargins((int) (BUTTON_LEFT_MARGIN * scale), (int) (BUTTON_TOP_BOTTOM_MARGIN * scale), (int) (BUTTON_RIGHT_MARGIN * scale), (int) (BUTTON_TOP_BOTTOM_MARGIN * scale));
		addView(button, layout);

		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs for every touch event; each one sets pressed and queues a reset 150 ms
				// later, so the highlight lasts about that long after the last event.
				setPressed(true);
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						setPressed(false);
					}
				}, 150);
				
				// Returning false leaves the event unconsumed, so the layout's own touch handling
				// still runs.
				return false;
			}
		});

	}

	public void setText(String text) {
		button.setText(text);
	}
}
