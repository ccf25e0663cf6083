/*
 * A DividerFeedlette that inflates the viral divider layout instead.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;

public class ViralDividerFeedlette extends DividerFeedlette {
	public ViralDividerFeedlette(String label, int segmentId) {
		super(label, segmentId, R.layout.viral_divider_feedlette);
	}
}
