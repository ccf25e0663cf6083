/*
 * A grouped-stream row with an icon and a text view taken from its layout, at least 36 scaled
 * units tall, with both dividers shown. Its message and icon fields are package-visible.
 * Subclasses such as LikersRow and MoreCommentsRow restyle them directly in their constructors.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

public class SimpleIconTextRow extends GroupedStreamRow{

    RelativeLayout.LayoutParams titleParams;
    HeyzapTextView message;
    ImageView icon;

    public SimpleIconTextRow(Context context){
        super(context,R.layout.simple_icon_text_row);

        setMinimumHeight(Utils.getScaledSize(36));

        icon = (ImageView) findViewById(R.id.icon);
        message = (HeyzapTextView) findViewById(R.id.text);
        showTopDivider(true);
        showBottomDivider(true);
    }

    /**
     * Resets the background on each call; when padded, adds 10.5 scaled units on the left and
     * right, otherwise clears all padding.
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

    public void setMessage(String message){
        this.message.setText(message);
    }

    public void setMessage(Spanned message){
        this.message.setText(message);
    }

    public void setIconResource(int resId){
        icon.setImageResource(resId);
    }

    /**
     * Exactly 1 shows "See all comments"; any other count, e.g. 7, shows "See 7 more comments".
     */
    public void setMoreCommentsCount(int commentCount) {
        if (commentCount == 1) {
            this.message.setText("See all comments");
        } else {
            this.message.setText("See " + commentCount + " more comments");
        }
    }

}
