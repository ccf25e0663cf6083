/*
 * FrameLayout that holds at most one header child and swaps it on each setStreamItem call: a
 * discussion item reuses or creates a DiscussionDetailsHeader, and any other item clears the child
 * and the field.
 */
package com.heyzap.android.view;

import android.widget.FrameLayout;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.model.DiscussionStreamItem;
import com.heyzap.android.model.StreamItem;

/**
 * Holds the header that fits the current stream item: discussions get a DiscussionDetailsHeader,
 * other items no header.
 */
public class StreamItemHeaderWrapper extends FrameLayout {
	private HeyzapActivity activity;
	private StreamItemHeader header;

	public StreamItemHeaderWrapper(HeyzapActivity activity) {
		super(activity);
		this.activity = activity;
	}

	public void setStreamItem(StreamItem streamItem) {
		if (streamItem instanceof DiscussionStreamItem) {
			// An existing DiscussionDetailsHeader is only refilled, so a run of discussion items
			// never rebuilds the view.
			if (!(header instanceof DiscussionDetailsHeader)) {
				removeAllViews();
				header = new DiscussionDetailsHeader(activity);
				addView(header);
			}
			header.setStreamItem(streamItem);
		} else {
			removeAllViews();
			header = null;
		}
	}
}
