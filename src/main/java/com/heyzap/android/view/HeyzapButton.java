/*
 * Button that sets FontUtils' bold typeface in both constructors, so buttons made in code and from
 * XML use the same font.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.heyzap.android.util.FontUtils;

/**
 * Button drawn in the app's bold typeface, like the action bar buttons.
 */
public class HeyzapButton extends Button {

	public HeyzapButton(Context context) {
		super(context);
		setTypeface(FontUtils.boldTypeface);
	}

	public HeyzapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.boldTypeface);
	}
}
