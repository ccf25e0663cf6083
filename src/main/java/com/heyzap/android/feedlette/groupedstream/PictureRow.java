/*
 * A row showing one picture loaded from a URL, which can open that picture in the ScreenshotImage
 * activity when tapped.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.activity.ScreenshotImage;
import com.heyzap.android.image.GroupedStreamPictureView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Utils;

public class PictureRow extends GroupedStreamRow {
    GroupedStreamPictureView picture;

    public PictureRow(Context context) {
        super(context, R.layout.grouped_stream_picture);
        picture = (GroupedStreamPictureView) findViewById(R.id.picture_frameless);
    }

    /**
     * Resets the background on each call; when padded, adds 10.5 scaled units of left and right
     * padding, otherwise clears all padding.
     */
    public void enablePadding(boolean padded){
        setBackgroundResource(R.drawable.grouped_bg_mid_white);

        if(padded){
            int pad = Utils.getScaledSize(10.5f);
            this.setPadding(pad, 0, pad, 0);
        }
        else{
            this.setPadding(0, 0, 0, 0);
        }
    }

    public void setPictureUrl(final String url, boolean clickable){
        // The URL is wrapped in a WebImage, and the extra bitmap passed with it is built at 1 by 1
        // pixels.
        picture.setImage(new WebImage(url), null, Utils.getSolidColorBitmap(0xFF3A4557, 1, 1), true);

        if (clickable) {
            picture.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The URL reaches the activity under the extra key "screenshot_url".
                    Intent imageIntent = new Intent(v.getContext(), ScreenshotImage.class);
                    imageIntent.putExtra("screenshot_url", url);
                    v.getContext().startActivity(imageIntent);
                }
            });
        } else {
            // On Android, setOnClickListener makes a view clickable even when given null, so
            // setClickable(false) must come after it. This also drops any listener a reused row
            // still had.
            picture.setOnClickListener(null);
            picture.setClickable(false);
        }
    }

}
