/*
 * A horizontal linear layout whose whole content is inflated from a layout resource.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.heyzap.android.R;

public class LikesCommentsButton extends LinearLayout {

    public LikesCommentsButton(final Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(HORIZONTAL);
        // With attachToRoot true, the inflated views become children of this layout instead of a
        // detached tree.
        inflater.inflate(R.layout.grouped_likes_comments_button, this, true);
    }

}
