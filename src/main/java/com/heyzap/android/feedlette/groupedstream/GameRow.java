/*
 * Fills a grouped-stream row for a game: an icon, a name, an identity line, info text, a play
 * button label, an optional user message, and an optional screenshot that opens full screen when
 * tapped. Setters that take a Spanned hide their view when given null instead of setting text, and
 * setPictureUrl(null) hides the whole picture block. Background and padding follow enablePadding,
 * which the superclass constructor has already called with true.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.ScreenshotImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.GroupedStreamPictureView;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.EllipsizingTextView;
import com.heyzap.android.view.HeyzapTextView;

public class GameRow extends GroupedStreamRow {
  SmartImageView gameIcon;
  HeyzapTextView gameIdentity;
  HeyzapTextView gameName;
  HeyzapTextView info;
  HeyzapTextView playGameButton;
  EllipsizingTextView userMessage;
  GroupedStreamPictureView picture;
  FrameLayout pictureWrapperWrapper;
  /**
   * Created once when the class loads and shared by every GameRow as the game icon's placeholder.
   * It uses the application context because no row context exists at that point.
   */
  private static Bitmap loadingBitmap = Filters.GroupedStreamGameIconFilter.getPlaceholder(HeyzapApplication.getContext(), 0xFF3a4557);

  public GameRow(Context context) {
    super(context, R.layout.grouped_stream_game);
    // Rows are at least 78dp high, scaled by Utils.getScaledSize.
    setMinimumHeight(Utils.getScaledSize(78));

    gameIcon = (SmartImageView) findViewById(R.id.game_icon);
    gameIdentity = (HeyzapTextView) findViewById(R.id.game_identity);
    gameName = (HeyzapTextView) findViewById(R.id.game_name);
    info = (HeyzapTextView) findViewById(R.id.info);
    playGameButton = (HeyzapTextView) findViewById(R.id.play_game_button);
    userMessage = (EllipsizingTextView) findViewById(R.id.user_message);
    pictureWrapperWrapper = (FrameLayout) findViewById(R.id.picture_wrapper_wrapper);
    picture = (GroupedStreamPictureView) findViewById(R.id.picture);
    
    // The pressed overlay comes from the same placeholder filter as loadingBitmap, with a
    // different color argument.
    gameIcon.setPressedStateOverlay(Filters.GroupedStreamGameIconFilter.getPlaceholder(context, 0x88000000));
  }
  
  @Override
  public void enablePadding(boolean enabled) {
    // This override also runs inside GroupedStreamRow's constructor, before this class's fields
    // are assigned, so both forms must touch only inherited view state.
    enablePadding(enabled, R.drawable.grouped_bg_mid_white_drawable);
  }
  
  /**
   * The background argument applies only when enabled. Disabling always uses the plain grouped
   * background color and removes all padding.
   */
  public void enablePadding(boolean enabled, int background) {
    if(enabled) {
      setBackgroundResource(background);
      setPadding(Utils.getScaledSize(GroupedStreamRow.LEFT_PADDING), 0, Utils.getScaledSize(GroupedStreamRow.RIGHT_PADDING), 0);
    } else {
      setBackgroundResource(R.drawable.grouped_background_color_drawable);
      setPadding(0, 0, 0, 0);
    }
  }

  public void setGameIconUrl(String url) {
    gameIcon.setImageUrl(url);
  }
  
  public void setGameIconSmartImage(SmartImage image) {
    gameIcon.setImage(image, null, loadingBitmap , false);
  }
  
  public void setGameUsername(String username){
    // Writes into the same info view as setInfo, so whichever runs last decides its text. This
    // call does not change the view's visibility.
    info.setHtmlText(username, true);
  }

  public void setGameName(String t) {
    gameName.setText(t);
  }

  public void setGameName(Spanned t) {
    gameName.setText(t);
  }

  public void setGameIdentity(Spanned t) {
    if (t != null){
      gameIdentity.setText(t);
      gameIdentity.setVisibility(View.VISIBLE);
    }
    else {
      gameIdentity.setVisibility(View.GONE);
    }
  }

  public void setInfo(Spanned t) {
    if (t != null){
      info.setText(t);
      info.setVisibility(View.VISIBLE);
    }
    else {
      info.setVisibility(View.GONE);
    }
  }
  
  public void setPlayGameText(String t) {
    playGameButton.setHtmlText(t, true);
  }

  public void setUserMessage(Spanned t) {
    // A null message only hides the view; the earlier text stays in it.
    if (t != null) {
      userMessage.setVisibility(View.VISIBLE);
      userMessage.setText(t);
    }
    else {
      userMessage.setVisibility(View.GONE);
    }
  }

  public void setGameIconOnClickListener(View.OnClickListener listener) {
    gameIcon.setOnClickListener(listener);
  }
  
  public void setUserMessageMaxLines(int min) {
    HeyzapTextView.setMaxLines(userMessage, min);
  }
  
  public void setPictureUrl(final String url) {
    if(url == null) {
      pictureWrapperWrapper.setVisibility(View.GONE);
    } else {
      pictureWrapperWrapper.setVisibility(View.VISIBLE);

      // A 1x1 solid bitmap stands in while the web image loads.
      picture.setImage(new WebImage(url), null , Utils.getSolidColorBitmap(0xFF3a4557, 1, 1), true);
      pictureWrapperWrapper.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          // Opens ScreenshotImage with the URL under the "screenshot_url" extra. url is final so
          // the listener can capture it, and each call replaces the listener.
          Intent imageIntent = new Intent(v.getContext(), ScreenshotImage.class);
          imageIntent.putExtra("screenshot_url", url);
          v.getContext().startActivity(imageIntent);
        }
        
      });
    }
  }
}
