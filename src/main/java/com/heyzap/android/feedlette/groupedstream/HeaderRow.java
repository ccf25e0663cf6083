/*
 * Top row of a grouped-stream group: a left user icon, a title with tappable links, optional
 * metadata and user message, and at most one of two right icons, a round user icon or a game icon.
 * The title starts laid out left of the like button's wrapper. Showing either right icon moves it
 * left of the right icon wrapper and sets that wrapper's padding to suit the icon. The row always
 * shows its bottom divider and the top-of-group background.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.HighlightingLinkMovementMethod;

public class HeaderRow extends GroupedStreamRow {
  SmartImageView userIcon;
  SmartImageView userIconRight;
  SmartImageView gameIconRight;
  HeyzapTextView title;
  HeyzapTextView metadata;
  HeyzapTextView userMessage;
  RelativeLayout.LayoutParams titleParams;
  FrameLayout rightIconWrapper;

  public HeaderRow(Context context) {
    super(context, R.layout.grouped_stream_header);
    
    // At least 51dp high after scaling.
    setMinimumHeight(Utils.getScaledSize(51));

    userIcon = (SmartImageView) findViewById(R.id.user_icon);
    userIconRight = (SmartImageView) findViewById(R.id.right_user_icon);
    gameIconRight = (SmartImageView) findViewById(R.id.right_game_icon);
    title = (HeyzapTextView) findViewById(R.id.title);
    metadata = (HeyzapTextView) findViewById(R.id.metadata);
    userMessage = (HeyzapTextView) findViewById(R.id.user_message);
    userIconRight.setVisibility(View.GONE);
    gameIconRight.setVisibility(View.GONE);
    // titleParams is the title's own layout params object, so adding rules to it later moves the
    // title without calling setLayoutParams again.
    titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
    // Only the constructor anchors the title to like_wrapper_wrapper. Once a right icon is shown,
    // the title stays left of right_icon_wrapper, because nothing here sets the first rule back.
    titleParams.addRule(RelativeLayout.LEFT_OF, R.id.like_wrapper_wrapper);
    rightIconWrapper = (FrameLayout) findViewById(R.id.right_icon_wrapper);

    showBottomDivider(true);

    userIcon.setPressedStateOverlay(GroupedStreamFeedlette.userIconSmallOverlayBitmap);
    userIconRight.setPressedStateOverlay(GroupedStreamFeedlette.userIconSmallRoundOverlayBitmap);
    gameIconRight.setPressedStateOverlay(GroupedStreamFeedlette.gameIconSmallOverlayBitmap);
    // Lets links in the title's spans respond to taps.
    title.setMovementMethod(HighlightingLinkMovementMethod.getInstance());
  }

  @Override
  public void enablePadding(boolean enabled) {
    // The top background is set whether or not padding is enabled; only the padding changes. This
    // also runs during GroupedStreamRow's constructor, where this class's fields are not yet
    // assigned.
    setBackgroundResource(R.drawable.grouped_bg_top_drawable);
    if(enabled) {
      setPadding(Utils.getScaledSize(GroupedStreamRow.LEFT_PADDING), 0, Utils.getScaledSize(GroupedStreamRow.RIGHT_PADDING), 0);
    } else {
      setPadding(0, 0, 0, 0);
    }
  }

  public void setUserIconUrl(String url) {
    userIcon.setImageUrl(url);
  }

  public void setTitle(String t) {
    title.setText(t);
  }

  public void setTitle(Spanned t) {
    title.setText(t);
  }

  public void setMetadata(String m) {
    // Both null and "" hide the view; any other text is set and shown. The Spannable overload
    // below behaves the same way.
    if (m == null || m.toString().equals("")) {
      metadata.setVisibility(View.GONE);
    }
    else {
      metadata.setText(m);
      metadata.setVisibility(View.VISIBLE);
    }
  }
  
  public void setMetadata(Spannable m) {
    if (m == null || m.toString().equals("")) {
      metadata.setVisibility(View.GONE);
    }
    else {
      metadata.setText(m);
      metadata.setVisibility(View.VISIBLE);
    }
  }

  public void setUserMessage(String m) {
    if (m == null || m.equals("")) {
      userMessage.setVisibility(View.GONE);
    }
    else {
      userMessage.setText(m);
      userMessage.setVisibility(View.VISIBLE);
    }
  }

  public void setUserIconSmartImage(SmartImage icon) {
    userIcon.setImage(icon, null, GroupedStreamFeedlette.userIconSmallOverlayBitmap, false);
  }

  public void setUserIconOnClickListener(View.OnClickListener listener) {
    userIcon.setOnClickListener(listener);
  }
  
  /**
   * The two right icons exclude each other, so this hides the game icon first. A null icon leaves
   * both hidden, and the title keeps whatever anchor it had.
   */
  public void setUserIconRightSmartImage(SmartImage icon) {
    gameIconRight.setVisibility(View.GONE);
    if (icon == null) {
      userIconRight.setVisibility(View.GONE);
    }
    else {
      userIconRight.setVisibility(View.VISIBLE);
      titleParams.addRule(RelativeLayout.LEFT_OF, R.id.right_icon_wrapper);
      userIconRight.setImage(icon, null, GroupedStreamFeedlette.userIconSmallRoundOverlayBitmap, false);
      // The round user icon gets 4.5dp top and 4dp right padding; left and bottom padding are
      // kept.
      rightIconWrapper.setPadding(rightIconWrapper.getPaddingLeft(), Utils.getScaledSize(4.5f), Utils.getScaledSize(4), rightIconWrapper.getPaddingBottom());
    }
  }
  
  public void setUserIconRightOnClickListener(View.OnClickListener listener) {
    // Shows the right user icon and moves the title even if no image was set. Unlike the image
    // setter, it leaves the game icon's visibility alone.
    userIconRight.setVisibility(View.VISIBLE);
    titleParams.addRule(RelativeLayout.LEFT_OF, R.id.right_icon_wrapper);
    userIconRight.setOnClickListener(listener);
    rightIconWrapper.setPadding(rightIconWrapper.getPaddingLeft(), Utils.getScaledSize(4.5f), Utils.getScaledSize(4), rightIconWrapper.getPaddingBottom());
  }

  public void setGameIconRightSmartImage(SmartImage icon) {
    userIconRight.setVisibility(View.GONE);
    if (icon == null) {
      gameIconRight.setVisibility(View.GONE);
    }
    else {
      gameIconRight.setVisibility(View.VISIBLE);
      titleParams.addRule(RelativeLayout.LEFT_OF, R.id.right_icon_wrapper);
      gameIconRight.setImage(icon, null, GroupedStreamFeedlette.gameIconSmallOverlayBitmap, false);
      // The game icon gets 4dp top and 3.5dp right padding instead.
      rightIconWrapper.setPadding(rightIconWrapper.getPaddingLeft(), Utils.getScaledSize(4), Utils.getScaledSize(3.5f), rightIconWrapper.getPaddingBottom());
    }
  }
  
  public void setGameIconRightOnClickListener(View.OnClickListener listener) {
    // Hides the user icon and moves the title, but leaves the wrapper padding as the last image
    // setter set it.
    gameIconRight.setVisibility(View.VISIBLE);
    userIconRight.setVisibility(View.GONE);
    titleParams.addRule(RelativeLayout.LEFT_OF, R.id.right_icon_wrapper);
    gameIconRight.setOnClickListener(listener);
  }
}
