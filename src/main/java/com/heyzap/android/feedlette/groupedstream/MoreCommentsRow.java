/*
 * A bold, link-coloured icon row with the dots icon and no bottom divider, asking the user to see
 * the remaining comments.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class MoreCommentsRow extends SimpleIconTextRow {
    RelativeLayout.LayoutParams titleParams;

    public MoreCommentsRow(Context context){
        super(context);

        setMinimumHeight(Utils.getScaledSize(36));

        message.setTextColor(getResources().getColor(R.color.GroupedStreamLinkColor));
        message.setTypeface(null, Typeface.BOLD);
        setIconResource(R.drawable.icon_dots);
        showBottomDivider(false);
    }

    /**
     * Overrides the base version with the same wording: 1 gives "See all comments", 4 gives "See 4
     * more comments" and 0 gives "See 0 more comments".
     */
    public void setMoreCommentsCount(int commentCount) {
        if (commentCount == 1) {
            setMessage("See all comments");
        } else {
            setMessage("See " + commentCount + " more comments");
        }
    }

}
