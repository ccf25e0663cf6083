/*
 * Builds one of three fixed friend tabs as a FrameLayout that stacks a one-pixel divider on each
 * side, a label centred at the bottom and an icon centred at the top. The constructor takes the
 * icon, label text, icon padding and starting dividers from the TabType, then applies the
 * deselected look. After that, drawableStateChanged switches between the selected and deselected
 * looks whenever the pressed or selected state changes. The left flag decides whether those looks
 * touch the left divider.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class PlayFriendsTabIndicatorView extends FrameLayout {

	HeyzapTextView label;
	ImageView icon;
	LinearLayout container;
	int iconResource;
	int selectedIconResource;
	int iconTopPadding;
	BitmapDrawable tabBg;
	View leftDivider;
	View rightDivider;
	/**
	 * Marks the outermost tabs. Only left is read later: a tab with left set never has its left
	 * divider toggled by selection.
	 */
	boolean left = false;
	boolean right = false;
	TabType type;
	public static enum TabType {
		PLAY,
		HEYZAP,
		FACEBOOK,
	}


	public PlayFriendsTabIndicatorView(Context context, TabType type) {
		super(context);

		this.type = type;


		tabBg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.play_friends_tab_bg));
		tabBg.setTileModeX(TileMode.REPEAT);
		leftDivider = new ImageView(getContext());
		rightDivider = new ImageView(getContext());
		leftDivider.setBackgroundColor(Color.WHITE);
		rightDivider.setBackgroundColor(0xFFC4C4C4);
		leftDivider.setVisibility(GONE);
		rightDivider.setVisibility(GONE);
		// Dividers are one raw pixel wide, not scaled, and span the full tab height.
		FrameLayout.LayoutParams leftLayout = new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams rightLayout = new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		leftLayout.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		rightLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		addView(leftDivider, leftLayout);
		addView(rightDivider, rightLayout);



		label = new HeyzapTextView(getContext());
		// PLAY is the leftmost tab with only a right divider, FACEBOOK is the rightmost with only
		// a left divider, and HEYZAP starts with both. The selected and deselected looks later
		// override the left divider for every tab whose left flag is false.
		switch(type) {
		case PLAY:
			iconResource = R.drawable.play_friends_play_tab;
			selectedIconResource = R.drawable.play_friends_play_tab;
			// These paddings are unscaled units, turned into pixels by Utils.getScaledSize when
			// the icon is built.
			iconTopPadding = 7;
			label.setText("Play Friends");
			left = true;
			right = false;
			rightDivider.setVisibility(VISIBLE);
			break;
		case HEYZAP:
			iconResource = R.drawable.play_friends_heyzap_tab;
			selectedIconResource = R.drawable.play_friends_heyzap_tab;
			iconTopPadding = 4;
			leftDivider.setVisibility(VISIBLE);
			rightDivider.setVisibility(VISIBLE);
			label.setText("Invite Friends");
			left = false;
			right = false;
			break;
		case FACEBOOK:
			iconResource = R.drawable.play_friends_facebook_tab;
			selectedIconResource = R.drawable.play_friends_facebook_tab;
			iconTopPadding = 4;
			leftDivider.setVisibility(VISIBLE);
			label.setText("Facebook Friends");
			left = false;
			right = true;
			break;
		}

		label.getLayoutParams();
		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		label.setPadding(0, 0, 0, Utils.getScaledSize(3));
		label.setTypeface(null, Typeface.BOLD);
		label.setTextColor(0xFF4D4D4D);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
		this.addView(label, labelParams);



		// A width of 0 with weight 1 makes tabs placed in a horizontal LinearLayout share its
		// width equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		params.width = 0;
		this.setLayoutParams(params);

		LayoutParams iconParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		icon = new ImageView(context);
		icon.setPadding(0, Utils.getScaledSize(iconTopPadding), 0, 0);

		addView(icon, iconParams);


		// Sets the initial icon and clears the background. For every tab except PLAY, it also
		// makes the left divider visible.
		setDeselected();

	}

	/**
	 * Shows the selected background and icon, and hides the left divider on tabs whose left flag
	 * is false.
	 */
	private void setSelected(){
		this.setBackgroundResource(R.drawable.play_friends_tab_bg_sel);
		icon.setImageResource(selectedIconResource);
		if(!left){
			leftDivider.setVisibility(GONE);
		}
	}

	private void setDeselected(){
		// A null background removes the selected image that setSelected applied.
		this.setBackgroundDrawable(null);
		icon.setImageResource(iconResource);

		// unless this is the leftmost tab, show its left divider
		if(!left){
			leftDivider.setVisibility(VISIBLE);
		}
	}

	/**
	 * Pressed and selected both count as selected here, so a tab that is held down but not
	 * selected shows the selected look until it is released.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] states = getDrawableState();
		boolean isPressed = false;
		for(int i=0; i<states.length; i++){
			if(states[i] == android.R.attr.state_selected || states[i] == android.R.attr.state_pressed){
				isPressed = true;
			}
		}

		if(isPressed){
			setSelected();
		} else{
			setDeselected();
		}
	}

}
