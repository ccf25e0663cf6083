/*
 * Overlay panel that adds itself to the window manager as a toast-type window and, unlike a Toast,
 * can hold touchable content set through setContentView. show adds the window and marks it as
 * showing. show with a duration also posts hideRunnable, which later calls hide. The showing flag
 * keeps hide from removing the window twice.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Toast-like overlay that takes touches. show() adds the view to the window manager as a toast
 * window built from getWmParams(), and hide() takes it off again.
 */
public class ClickableToast extends FrameLayout {
	protected WindowManager windowManager;
	protected int result;
	private boolean showing = false;

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public ClickableToast(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setContentView(int layoutId) {
		removeAllViews();
		// Attached to this layout, so the inflated views become its children.
		inflate(getContext(), layoutId, this);
	}

	/**
	 * Full width, bottom centred, outside touches passed on to the windows behind, and no key
	 * focus.
	 */
	public WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// A fraction of the screen height, which lifts the panel slightly above the bottom edge.
		params.verticalMargin = 0.05f;
		params.format = PixelFormat.TRANSLUCENT;
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		return params;
	}

	/**
	 * Showing a toast that is already showing throws IllegalStateException.
	 */
	public void show() {
		windowManager.addView(this, getWmParams());
		showing = true;
	}

	/**
	 * Shows the toast and hides it after the given number of milliseconds.
	 */
	public void show(int duration) {
		show();
		postDelayed(hideRunnable, duration);
	}

	public void hide() {
		// Cleared first, so a timed hide left from an earlier show cannot fire after a manual hide
		// or during a later showing.
		removeCallbacks(hideRunnable);
		if (showing) {
			showing = false;
			windowManager.removeView(this);
		}
	}

	public boolean isShowing() {
		return showing;
	}
}
