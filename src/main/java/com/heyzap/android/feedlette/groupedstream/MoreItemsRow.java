/*
 * A row with a text link and a container of extra items that can be expanded or collapsed. Callers
 * store both texts with setMessages, fill the container from getMoreItemsComtainer, then call
 * showMoreItems. That call sets the container, a divider view and the text together. Calling it
 * before setMessages sets null text.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

public class MoreItemsRow extends GroupedStreamRow{
    HeyzapTextView messageView;
    RelativeLayout.LayoutParams titleParams;
    private LinearLayout moreItems;
    private Spanned whenExpanded;
    private Spanned whenCollapsed;
    private View fakeBottomDivider;


    public MoreItemsRow(Context context){
        super(context, R.layout.grouped_more_items_row);

        setMinimumHeight(Utils.getScaledSize(36));

        messageView = (HeyzapTextView)findViewById(R.id.more_items_text);
        moreItems = (LinearLayout)findViewById(R.id.more_container);
        fakeBottomDivider = findViewById(R.id.fake_bottom_divider);
        showTopDivider(true);
    }

    /**
     * The background is reset on each call; when padded, padding is 10.5 scaled units on the left
     * and right only.
     */
    public void enablePadding(boolean padded){
        setBackgroundResource(R.drawable.grouped_bg_mid_drawable);

        if(padded){
        	int pad = Utils.getScaledSize(10.5f);
        	this.setPadding(pad, 0, pad, 0);
        }
        else{
        	this.setPadding(0, 0, 0, 0);
        }
    }

    public void setMessages(Spanned messageExpanded, Spanned messageCollapsed) {
        whenExpanded = messageExpanded;
        whenCollapsed = messageCollapsed;
    }

    public void setMessageOnClickListener(View.OnClickListener listener){
        messageView.setOnClickListener(listener);
    }

    /**
     * The divider view follows the container, so it shows only while expanded.
     */
    public void showMoreItems(boolean expanded){
        moreItems.setVisibility(expanded ? View.VISIBLE : View.GONE);
        fakeBottomDivider.setVisibility(expanded ? View.VISIBLE : View.GONE);
        messageView.setText(expanded ? whenExpanded : whenCollapsed);
    }

    public LinearLayout getMoreItemsComtainer() {
        return moreItems;
    }
}
