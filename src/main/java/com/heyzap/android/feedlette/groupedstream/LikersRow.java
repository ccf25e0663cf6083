/*
 * A link-styled icon row that states how many people like an item, in bold link-coloured text with
 * the likers icon and a bottom divider.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class LikersRow extends SimpleIconTextRow {
    RelativeLayout.LayoutParams titleParams;

    public LikersRow(Context context){
        super(context);

        setMinimumHeight(Utils.getScaledSize(36));

        message.setTextColor(getResources().getColor(R.color.GroupedStreamLinkColor));
        message.setTypeface(null, Typeface.BOLD);
        setIconResource(R.drawable.icon_likers);
        showBottomDivider(true);
    }

    public void setLikeCount(int commentCount) {
        // Only a count of exactly 1 takes the singular; 0 gives "0 people like this" and 3 gives
        // "3 people like this".
        if (commentCount == 1) {
            setMessage("1 person likes this");
        } else {
            setMessage(String.valueOf(commentCount) + " people like this");
        }
    }

}
