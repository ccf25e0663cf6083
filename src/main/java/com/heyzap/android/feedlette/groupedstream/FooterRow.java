/*
 * A stream footer row built on GroupedStreamRow, with an optional layout id, a light top divider
 * shown by default and the grouped_bg_bottom background.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

public class FooterRow extends GroupedStreamRow {
    SmartImageView userIcon;
    HeyzapTextView likeButton;
    HeyzapTextView commentButton;
    HeyzapTextView likesCountText;
    HeyzapTextView commentsCountText;
    LinearLayout likesCommentsButton;
    LinearLayout wrapper;

    int likesCount;
    int commentsCount;

    public FooterRow(Context context) {
        this(context, null);
    }

    public FooterRow(Context context, Integer layoutId) {
        super(context, layoutId);

        // The divider color is set once here; showTopDivider below changes only its visibility.
        topDivider.setBackgroundColor(0xffdcdcdc);
        showTopDivider(true);
    }

    @Override
    public void enablePadding(boolean enable) {
        setBackgroundResource(R.drawable.grouped_bg_bottom);
        if (enable) {
            setPadding(Utils.getScaledSize(10.5f), 0, Utils.getScaledSize(10.5f), 0);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void showTopDivider(boolean show) {
        // Overrides the parent method so that it only toggles visibility.
        int i = show ? View.VISIBLE : View.GONE;
        topDivider.setVisibility(i);
    }

    @Override
    public LikeCommentViewUpdater getLikeCommentViewUpdater() {
        // This row supplies no updater, so callers receive null.
        return null;
    }
}
