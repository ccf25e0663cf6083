/*
 * Movement method that puts a background highlight over the link under a finger on touch down and
 * removes it on lift or cancel. It always passes the event on, so the link click itself still
 * happens.
 */
package com.heyzap.android.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that paints the touched link in the view's highlight color until the finger
 * lifts.
 */
public class HighlightingLinkMovementMethod extends LinkMovementMethod {
	/**
	 * One lazily made instance is shared by all views; it keeps no state for any single view.
	 */
	private static HighlightingLinkMovementMethod instance;

	/**
	 * A subclass of its own, so that clearing removes only these highlights and leaves any other
	 * background colors in the text.
	 */
	private static class HighlightSpan extends BackgroundColorSpan {
		HighlightSpan(int color) {
			super(color);
		}
	}

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new HighlightingLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The touch point is turned into layout coordinates: padding is taken off and scroll
			// added, so a tap on a scrolled view still maps to the right character.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			if (links.length > 0) {
				// Only the first link at that offset is highlighted, across that link's full span.
				buffer.setSpan(new HighlightSpan(widget.getHighlightColor()), buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			for (HighlightSpan span : buffer.getSpans(0, buffer.length(), HighlightSpan.class)) {
				buffer.removeSpan(span);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
