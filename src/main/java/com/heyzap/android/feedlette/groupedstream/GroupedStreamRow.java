/*
 * Base view for grouped-stream rows: inflates an optional layout into a RelativeLayout and adds
 * top and bottom divider views after it. It owns the like button found in that layout and formats
 * like counts into short labels. It also hands out an updater that pushes liked state and counts
 * back into the row. enablePadding, setPressedState and setCommentCount are empty hooks for
 * subclasses. enablePadding(true) runs at the end of construction, so a subclass override runs
 * before that subclass's fields are set.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class GroupedStreamRow extends RelativeLayout {
  ImageView commentButton;
  /**
   * Null unless the inflated layout has like_wrapper. hasLikeButton checks only this field before
   * the like methods use likeIcon and likeCount, so a layout with like_wrapper must also have
   * like_icon and like_count.
   */
  LinearLayout likeWrapper = null;
  TextView likeCount = null;
  ImageView likeIcon;
  /**
   * The icon drawable from the inflated layout, kept so setLikeStatus(false) can restore it after
   * the active icon was shown.
   */
  Drawable likeIconInactive;

  /**
   * Sizes in dp, converted with Utils.getScaledSize wherever they are used.
   */
  public static final float LEFT_NESTING = 43.5f;
  public static final float LEFT_PADDING = 10.5f;
  public static final float RIGHT_PADDING = 10.5f; // right padding
  public static final float DIVIDER_HEIGHT = 0.5f;

  View topDivider = null;
  View bottomDivider = null;
  int layout;

  public GroupedStreamRow(Context context, Integer layout) {
    super(context);

    // A null layout skips inflation, so the row has no like button and holds only the two
    // dividers.
    if(layout != null) {
      this.layout = layout;
      LayoutInflater inflater = getInflater();
      inflater.inflate(layout.intValue(), this, true);
      likeWrapper = (LinearLayout) findViewById(R.id.like_wrapper);
      likeCount = (TextView) findViewById(R.id.like_count);
      likeIcon = (ImageView) findViewById(R.id.like_icon);
      if (likeIcon != null) {
        likeIconInactive = likeIcon.getDrawable();
      }
      // The like button starts hidden until a caller shows it.
      showLikeButton(false);
    }
    // create a divider and add it to the view
    bottomDivider = new View(getContext());
    bottomDivider.setBackgroundColor(0xff00ff44);
    bottomDivider.setBackgroundResource(R.color.GroupedStreamDividerDark);
    // Besides hiding it, this gives the bottom divider its first layout params.
    showBottomDivider(false);
    addView(bottomDivider);
    
    topDivider = new View(getContext());
    topDivider.setBackgroundColor(0xffff4400);
    topDivider.setBackgroundColor(0xffffffff);
    showTopDivider(false);
    addView(topDivider);
    
    // Called last so that overrides see the inflated layout. Java dispatches it to the subclass
    // even though the subclass constructor has not run yet.
    enablePadding(true);
  }


  public GroupedStreamRow(Context context) {
    this(context, null);
  }
  
  public void enablePadding(boolean enabled) {
  }
  
  public void setPressedState(boolean down ) {
  }

  public LayoutInflater getInflater() {
    return (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public boolean hasLikeButton() {
    return likeWrapper != null;
  }

  public void showLikeButton(boolean state) {
    int state_value = state ? View.VISIBLE : View.GONE;
    if (hasLikeButton()) {
      likeWrapper.setVisibility(state_value);
    }
  }

  public void showBottomDivider(boolean state) {
    showBottomDivider(state, null, false);
  }

  public void showBottomDivider(boolean state, boolean belongsToSubgroups) {
    showBottomDivider(state, null, belongsToSubgroups);
  }
  
  public void showBottomDivider(boolean state, Float dp_height){
    showBottomDivider(state, dp_height, false);
  }
  
  /**
   * Builds fresh layout params on each call. Height is DIVIDER_HEIGHT unless dp_height is given,
   * both passed through Utils.getScaledSize. The divider is aligned to the bottom
   * and indented by LEFT_NESTING for rows inside subgroups.
   */
  public void showBottomDivider(boolean state, Float dp_height, boolean belongsToSubgroups) {
    int state_value = state ? View.VISIBLE : View.GONE;
    bottomDivider.setVisibility(state_value);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Utils.getScaledSize(DIVIDER_HEIGHT));
    if(dp_height != null) {
      lp.height = Utils.getScaledSize(dp_height);
    }
    lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    lp.setMargins(belongsToSubgroups ? Utils.getScaledSize(LEFT_NESTING) : 0, 0, 0, 0);
    bottomDivider.setLayoutParams(lp);
  }
  
  public void showTopDivider(boolean state) {
    showTopDivider(state, null, false);
  }

  public void showTopDivider(boolean state, boolean belongsToSubgroups) {
    showTopDivider(state, null, belongsToSubgroups);
  }
  
  public void showTopDivider(boolean state, Float dp_height){
    showTopDivider(state, dp_height, false);
  }
  
  /**
   * Works like showBottomDivider, but aligns the divider to the parent's top.
   */
  public void showTopDivider(boolean state, Float dp_height, boolean belongsToSubgroups) {
    int state_value = state ? View.VISIBLE : View.GONE;
    topDivider.setVisibility(state_value);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Utils.getScaledSize(DIVIDER_HEIGHT));
    if(dp_height != null) {
      lp.height = Utils.getScaledSize(dp_height);
    }
    lp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    lp.setMargins(belongsToSubgroups ? Utils.getScaledSize(LEFT_NESTING) : 0, 0, 0, 0);
    topDivider.setLayoutParams(lp);
  }


  public void setLikeButtonOnClickListener(View.OnClickListener listener) {
    if (hasLikeButton()) {
      likeWrapper.setOnClickListener(listener);
    }
  }

  public void setLikeCount(int count) {
    if (hasLikeButton()) {
      // The icon is shown for every count, including zero. Only the number hides, when count is
      // zero or less.
      likeIcon.setVisibility(View.VISIBLE);

      int visibility = count > 0 ? View.VISIBLE : View.GONE;
      likeCount.setVisibility(visibility);

      // From 9950 up, the count is rounded to whole thousands at 11sp: 12345 gives 12.345, shown
      // as "12k", and 9950 shows "10k".
      if (count >= 9950) {
        likeCount.setText(String.format("%sk", Math.round(count/1000.0f)));
        likeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      } else if (count >= 1000) {
        // From 1000 to 9949 the count is rounded to tenths of a thousand. 2000 gives 20, shown as
        // "2k" at 13sp; 1234 gives 12, shown as "1.2k" at 10sp.
        int likeCountDisplay = Math.round(count/100.0f);

        if ((likeCountDisplay % 10) == 0) {
          likeCount.setText(String.valueOf(likeCountDisplay/10) + "k");
          likeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else {
          likeCount.setText( String.valueOf(likeCountDisplay / 10.0f) + "k");
          likeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
      } else {
        // Below 1000 the exact number shows, at 11sp from 100 up and at 13sp under 100.
        if (count >= 100) {
          likeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
          likeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
        likeCount.setText(String.valueOf(count));
      }
    }
  }
  public void setCommentCount(int count) {
  }

  public LikeCommentViewUpdater getLikeCommentViewUpdater() {
    // The updater calls back into this row, and each null argument leaves that part of the row
    // unchanged.
    LikeCommentViewUpdater updater = new LikeCommentViewUpdater() {
      public void onUpdate(Boolean isLiked, Integer likeCount, Integer commentCount) {
        if (likeCount != null) {
          setLikeCount(likeCount);
        }
        if (commentCount != null) {
          setCommentCount(commentCount);
        }
        if (isLiked != null) {
          setLikeStatus(isLiked);
        }
      }
    };
    return updater;
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    super.setOnClickListener(listener);
    // Passing null also disables the row, and any listener enables it.
    setEnabled(listener != null);
  }
  
  public void setLikeStatus(boolean isLiked) {
    if (hasLikeButton()) {
      if (isLiked) {
        // The active icon comes from a resource; the inactive one is the drawable saved at
        // inflation.
        likeIcon.setImageResource(R.drawable.grouped_icon_like_active);
      } else {
        likeIcon.setImageDrawable(likeIconInactive);
      }
    }
  }
  
  /**
   * Lets code outside the row push like state and counts without knowing the row's type.
   */
  public static interface LikeCommentViewUpdater {
    public void onUpdate(Boolean isLiked, Integer likeCount, Integer commentCount);
  }
}
