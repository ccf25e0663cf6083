/*
 * Builds a horizontally scrolling strip of user faces for a details header. setFaces reads a JSON
 * array of objects with url and onclick fields and turns each into a filtered web image that opens
 * its link when tapped. It pads the result with placeholder images and hands the list to setViews,
 * which wraps each face in a padded frame and adds it to the strip. The row hides itself when
 * there are no faces, and once facesList holds anything, later setFaces calls return at once.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DetailsHeaderRow extends GroupedStreamRow {

    /**
     * Shared placeholder bitmap, created once when the class loads and reused by every empty slot
     * in every row.
     */
    public static final Bitmap emptyFaceBitmap = Filters.GroupedStreamUserIconFilter.getPlaceholder(HeyzapApplication.getContext(), 0xffe4e5e7, false);
    HeyzapTextView title;
    HeyzapTextView userMessage;
    HeyzapTextView metadata;
    SmartImageView userIcon;
    LinearLayout list;
    HorizontalScrollView scrollView;
    private ArrayList<View> facesList;

    public DetailsHeaderRow(Context context) {
        super(context);
        setMinimumHeight(Utils.getScaledSize(51));
        // The scroll view holds a single horizontal LinearLayout; faces are added to that list, so
        // they scroll together as one strip.
        scrollView = new HorizontalScrollView(context);

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(list);
        list.setPadding(Utils.getScaledSize(2.5f), 0, Utils.getScaledSize(2.5f), 0);

        scrollView.setHorizontalScrollBarEnabled(false);

        addView(scrollView);

        showBottomDivider(true);
    }

    public void setViews(List<View> views) {
        // Clears earlier children so that a repeated call replaces the faces rather than appending
        // to them.
        list.removeAllViews();

        for (View v : views) {
            FrameLayout wrapper = new FrameLayout(v.getContext());
            // Each face gets 5 scaled units of padding left and right and 7 top and bottom around
            // a 36 by 36 box, so one slot takes 46 by 50 before the list's own padding.
            wrapper.setPadding(Utils.getScaledSize(5), Utils.getScaledSize(7), Utils.getScaledSize(5), Utils.getScaledSize(7));
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Utils.getScaledSize(36), Utils.getScaledSize(36));
            v.setLayoutParams(p);
            wrapper.addView(v);
            list.addView(wrapper);
        }
    }

    @Override
    public void enablePadding(boolean enable) {
        // The top background is applied whether or not padding is enabled.
        setBackgroundResource(R.drawable.grouped_bg_top);
        if (enable) {
            setPadding(Utils.getScaledSize(10.5f), 0, Utils.getScaledSize(10.5f), 0);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    public void setFaces(JSONArray faces) {
        // Faces are only built once per row
        if (facesList != null && facesList.size() > 0) return;

        // Hidden for null or an empty array; a null array also leaves facesList null, so a later
        // call can still build the faces.
        if (faces == null || faces.length() == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        if (faces == null) {
            return;
        }

        facesList = new ArrayList<View>();
        for (int i = 0; i < faces.length(); i++) {
            SmartImageView v = new SmartImageView(getContext());
            try {
                JSONObject face = faces.getJSONObject(i);

                // A face whose JSON lookup throws is logged and skipped, so the strip can hold
                // fewer real faces than the array has entries.
                final String onClick = face.getString("onclick");
                String url = face.getString("url");
                if (url != null) {
                    SmartImage s = new WebImage(url);
                    s.addFilter(new Filters.GroupedStreamUserIconFilter());
                    v.setImage(s, null, GroupedStreamFeedlette.userIconSmallLoadingBitmap, false);
                    v.setPressedStateOverlay(GroupedStreamFeedlette.userIconSmallOverlayBitmap);
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Analytics.event("stream-details-face-clicked");

                            // The onclick string is opened with ACTION_VIEW, so whichever app
                            // handles that URI receives it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onClick));
                            v.getContext().startActivity(browserIntent);
                        }
                    });
                    facesList.add(v);
                }
            } catch (JSONException e) {
                Logger.log("bbb faces json exc", e);
                e.printStackTrace();
            }


        }

        // Pad the row with placeholder faces up to 8
        int size = facesList.size();
        // With 3 real faces the loop adds 5 placeholders; with 8 or more, 8 - size is zero or
        // negative and none are added.
        for (int i = 0; i < 8 - size; i++) {
            ImageView emptyFace = new ImageView(getContext());
            emptyFace.setImageBitmap(emptyFaceBitmap);
            facesList.add(emptyFace);
        }

        setViews(facesList);
    }

}
