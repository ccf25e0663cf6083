/*
 * A clickable toast pinned to the top of the screen that keeps at most one instance tracked at a
 * time. Each new instance hides the previous one through a static reference. Any touch, including
 * one outside the window, hides it. Its window animation is worked out once through PopupWindow's
 * hidden fields and method, with the standard toast animation as the fallback.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.heyzap.android.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GameOverlayToast extends ClickableToast {

	private Integer windowAnimation;
	/**
	 * The static reference holds the most recently built toast, so the constructor can hide it
	 * before this one takes its place.
	 */
	private static GameOverlayToast previousToastRef;

	public GameOverlayToast(Context context) {
		super(context);
		hideOldPopup();
		previousToastRef = this;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		updateLayout(isVertical());
	}

	public void updateLayout(boolean b) {
	}

	public boolean isVertical() {
		Display display = windowManager.getDefaultDisplay();
		int orientation = display.getOrientation();
		// A rotation of 0 or 2 (0° or 180°) counts as vertical, and 90° or 270° does not.
		return (orientation == 0 || orientation == 2);
	}

	public WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams params = super.getWmParams();
		params.gravity = Gravity.TOP;
		params.windowAnimations = this.getAnimation(getContext());
		// This flag makes the window receive touches outside its bounds as well, so onTouchEvent
		// hides the toast on any tap.
		params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		return params;
	}

	public boolean onTouchEvent(MotionEvent event) {
		this.hide();
		return super.onTouchEvent(event);
	}

	public int getAnimation(Context ctx) {

		// The result is cached after the first call, so the reflection runs at most once per
		// instance.
		if (windowAnimation != null) {
			return windowAnimation;
		}

		// Let PopupWindow compute its drop-down animation through its hidden fields and method
		PopupWindow popup = new PopupWindow(ctx);
		try {
			Field fieldIsDropDown = PopupWindow.class.getDeclaredField("mIsDropdown");
			fieldIsDropDown.setAccessible(true);
			fieldIsDropDown.setBoolean(popup, true);
			Field fieldAnimationStyle = PopupWindow.class.getDeclaredField("mAnimationStyle");
			fieldAnimationStyle.setAccessible(true);
			// With drop-down on, no explicit style (-1) and the window below its anchor,
			// PopupWindow's compute method returns its drop-down animation.
			fieldAnimationStyle.setInt(popup, -1);
			Field fieldAboveAnchor = PopupWindow.class.getDeclaredField("mAboveAnchor");
			fieldAboveAnchor.setAccessible(true);
			fieldAboveAnchor.setBoolean(popup, false);
			Method methodComputeAnimationResource = PopupWindow.class.getDeclaredMethod("computeAnimationResource");
			methodComputeAnimationResource.setAccessible(true);
			windowAnimation = (Integer) methodComputeAnimationResource.invoke(popup);
		} catch (Exception e) {
			Logger.log("failed :(");
		}

		// If the reflection threw or returned null, the toast animation is used instead.
		if(windowAnimation == null) {
			windowAnimation = android.R.style.Animation_Toast;;
		}

		return windowAnimation; 
	}
	
	
	public void hide() {
		if(this.isShowing()) {
			super.hide();
			// The shared reference is cleared only if it still points here, so hiding an older
			// toast leaves a newer one tracked.
			if(previousToastRef == this) {
				previousToastRef = null;
			}
		}
	}
	
	public static void hideOldPopup() {
		if(previousToastRef != null) {
			previousToastRef.hide();
		}
	}
}
