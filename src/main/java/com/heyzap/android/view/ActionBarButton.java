/*
 * Builds a styled action-bar Button. Every constructor except the one-argument form goes through
 * init. init sets the background drawable, white bold text, a shadow and density-scaled padding,
 * then attaches LinearLayout margins so the button sits vertically centred in a horizontal bar.
 * Instances inflated from layout always get the green drawable and no text.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;

public class ActionBarButton extends Button {

	public static int GREEN_BUTTON = R.drawable.btn_green_drawable;
	public static int ORANGE_BUTTON = R.drawable.btn_orange_drawable;
	private static int BUTTON_TOP_MARGIN = 2;
	private static int BUTTON_LEFT_MARGIN = 20;
	private static int BUTTON_RIGHT_MARGIN = 10;
	private static int BUTTON_FONT_SIZE = 15;

	/**
	 * Skips init, so a button built this way keeps the platform's default styling and layout.
	 */
	public ActionBarButton(Context context) {
		super(context);
	}

	public ActionBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, ActionBarButton.GREEN_BUTTON, null, null);

	}

	public ActionBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context,  ActionBarButton.GREEN_BUTTON, null, null);
	}

	public ActionBarButton(Context ctx, int buttonStyle, String text) {
		super(ctx);

		init(ctx, buttonStyle, text, null);
	}

	public ActionBarButton(Context ctx, int buttonStyle, String text, Integer fixedWidth) {
		super(ctx);

		init(ctx, buttonStyle, text, fixedWidth);
	}

	public void init(Context ctx, int buttonStyle, String text, Integer fixedWidth) {

		// Density converts dp values to pixels; at density 2.0 the padding becomes 20, 4, 20 and
		// 12 px.
		float scale = getContext().getResources().getDisplayMetrics().density;

		this.setBackgroundResource(buttonStyle);
		this.setText(text);
		this.setTextColor(0xFFFFFFFF);
		this.setPadding((int) (10.0f * scale), (int) (2.0f * scale), (int) (10.0f * scale), (int) (6.0f * scale));
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_FONT_SIZE);
		this.setTypeface(FontUtils.boldTypeface);
		this.setShadowLayer(0.1f, 0.0f, -1.0f, 0x88000000);

		// Not clickable, so the button doesn't consume taps and they can be handled by its parent.
		this.setClickable(false);

		// A null fixedWidth means wrap content; otherwise it is in dp, so 100 at density 1.5 gives
		// 150 px.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(fixedWidth == null ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) ((fixedWidth * scale)), LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins((int) (BUTTON_LEFT_MARGIN * scale), (int) (BUTTON_TOP_MARGIN * scale), (int) (BUTTON_RIGHT_MARGIN * scale), 0);
		layout.gravity = Gravity.CENTER_VERTICAL;
		this.setLayoutParams(layout);

		this.setGravity(Gravity.CENTER_VERTICAL);
	}
}
