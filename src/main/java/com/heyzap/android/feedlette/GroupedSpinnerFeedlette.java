/*
 * A feed row that only inflates the grouped spinner layout and carries no data.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;

public class GroupedSpinnerFeedlette extends Feedlette {

    public GroupedSpinnerFeedlette() {
        super(R.layout.grouped_spinner_feedlette);
    }
    
}
