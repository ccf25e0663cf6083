/*
 * Text view that keeps an end ellipsis on. After every draw it checks whether its last line was
 * cut, and it tells its listeners only when that state changes.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Text that ends with an ellipsis when it runs past its line limit. Listeners hear whenever the
 * text switches between cut and whole.
 */
public class EllipsizingTextView extends HeyzapTextView {

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private boolean ellipsized;

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.add(listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Checked on each draw, since a new text of the same size is redrawn without a new layout.
		Layout layout = getLayout();
		// Only the last line is checked, since with a line limit the ellipsis falls there; a
		// missing layout or an empty one counts as whole.
		boolean nowEllipsized = layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
		// The flag starts false, so listeners hear nothing until the text is first cut.
		if (nowEllipsized != ellipsized) {
			ellipsized = nowEllipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}
	}
}
