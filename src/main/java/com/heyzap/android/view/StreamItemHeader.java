/*
 * LinearLayout that inflates the given layout into itself and keeps the last stream item passed to
 * setStreamItem, for subclasses to read.
 */
package com.heyzap.android.view;

import android.widget.LinearLayout;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.model.StreamItem;

/**
 * Header at the top of a stream item's detail screen, built from the given layout. Subclasses fill
 * the layout's views in setStreamItem.
 */
public class StreamItemHeader extends LinearLayout {
	protected StreamItem streamItem;

	public StreamItemHeader(HeyzapActivity context, int layoutId) {
		super(context);
		// Passing this as the root attaches the inflated views as this layout's own children.
		inflate(context, layoutId, this);
	}

	public void setStreamItem(StreamItem streamItem) {
		this.streamItem = streamItem;
	}
}
