/*
 * Fills a horizontal strip with square profile photos from a URL list and rebuilds all child views
 * on each call. Size and padding are stored in dp and turned into pixels at build time using the
 * screen density.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

import java.util.List;

public class FacesView extends LinearLayout {

  private int dpSize = 26;
  private int dpPadding = 2;

  public FacesView(Context context) {
    super(context);
    init(context);
  }

  public FacesView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
  }

  public void setImageSize(int _dpSize) {
    dpSize = _dpSize;
  }

  public void setImagePadding(int _dpPadding) {
    dpPadding = _dpPadding;
  }

  public int setFaceUrls(List<String> urls, int howMany, int dpMargin) {
    return setFaceUrls (urls, false, howMany, dpMargin);
  }

  public int setFaceUrls(List<String> urls, boolean bossIsFirstFace, int howMany, int dpMargin) {
    return setFaceUrls(urls, bossIsFirstFace, howMany, dpMargin, -1);
  }

  /**
   * A defaultDrawableResId of -1 means default_user_photo is the placeholder. Returns urls.size(),
   * not the number of faces shown: with 5 urls, howMany 3 and bossIsFirstFace true, only indices 1
   * and 2 are added, yet 5 is returned.
   */
  public int setFaceUrls(List<String> urls, boolean bossIsFirstFace, int howMany, int dpMargin, int defaultDrawableResId) {
    removeAllViews();

    // Old faces are already removed at this point, so a null list leaves the view empty.
    if (urls == null) {
      return 0;
    }
    
    final float scale = getContext().getResources().getDisplayMetrics().density;
    int padding = (int) (dpPadding * scale);
    // For example, 26dp at density 1.5 gives 39 pixels.
    int photoSize = (int) (dpSize * scale);

    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(photoSize, photoSize);
    layout.setMargins(0, 0, (int) (dpMargin * scale), 0);
    for (int i = 0; i < Math.min(urls.size(), howMany); i++) {
      if (bossIsFirstFace && i == 0) {
        continue;
      }
      String photoURL = urls.get(i);
      SmartImageView facePhoto = new SmartImageView(getContext());
      if (defaultDrawableResId != -1) {
        facePhoto.setImageUrl(photoURL, defaultDrawableResId);
      } else {
        facePhoto.setImageUrl(photoURL, R.drawable.default_user_photo);
      }
      facePhoto.setBackgroundColor(Color.WHITE);
      facePhoto.setPadding(padding, padding, padding, padding);


      addView(facePhoto, layout);
    }
    
    return urls.size();
  }
}
