/*
 * A feedlette that only hands the spinner_feedlette layout to its base class.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.R;

public class SpinnerFeedlette extends Feedlette {

    public SpinnerFeedlette() {
        super(R.layout.spinner_feedlette);
    }

}
