/*
 * Fills one banner row of a grouped stream with a game result: up to four text lines, plus one
 * badge inside a speech bubble. The badge is an achievement icon, a rank or win label, or a user
 * icon. setAchievementIconUrl, showRankText and showUserIcon each show the bubble and hide the
 * other badges, so whichever runs last decides what shows. The fourth line is a call-to-action
 * that opens a URI and can get a left icon loaded on SmartImageView's shared thread pool. reset()
 * hides and empties the views so the row can be filled again.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageTask;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.IconImage;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapTextView;

public class GameBannerRow extends BannerRow {
  SmartImageView achievementIcon;
  FrameLayout rankContainer;
  HeyzapTextView rankText;
  HeyzapTextView line1;
  HeyzapTextView line2;
  HeyzapTextView line3;
  HeyzapTextView line4;
  SmartImageView userIcon;
  RelativeLayout speechBubble;
  View lineSeparator;
  /**
   * Image load started by the last setLine4 call that had an image, kept so the next call can
   * cancel it before starting its own.
   */
  private SmartImageTask line4ImageTask;
  
  /**
   * LARGE_FONT_SIZE is the sp size that setVictory applies to the rank text and that reset()
   * restores.
   */
  public static final int LARGE_FONT_SIZE = 24;
  public static final int MEDIUM_FONT_SIZE = 22;
  public static final int SMALLER_FONT_SIZE = 20;
  
  public GameBannerRow(Context context) {
    super(context);
    
    // These lookups run after super(context), so the ids must already be in this view's tree when
    // BannerRow's constructor returns.
    achievementIcon = (SmartImageView) findViewById(R.id.achievement_icon);
    rankContainer = (FrameLayout) findViewById(R.id.rank_container);
    rankText = (HeyzapTextView) findViewById(R.id.rank_text);
    userIcon = (SmartImageView) findViewById(R.id.user_icon);
    speechBubble = (RelativeLayout) findViewById(R.id.speech_bubble);
    line1 = (HeyzapTextView) findViewById(R.id.line1);
    line2 = (HeyzapTextView) findViewById(R.id.line2);
    line3 = (HeyzapTextView) findViewById(R.id.line3);
    line4 = (HeyzapTextView) findViewById(R.id.line4);
    lineSeparator = findViewById(R.id.line4_separator);
}

  public void setAchievementIconUrl(String url) {
    achievementIcon.setVisibility(View.VISIBLE);
    rankContainer.setVisibility(View.GONE);
    speechBubble.setVisibility(View.VISIBLE);
    userIcon.setVisibility(View.GONE);
    achievementIcon.setImageUrl(url);
  }
  
  public void setAchievementIconOnClickListener(View.OnClickListener l) {
    achievementIcon.setOnClickListener(l);
  }

  public void setRankText(String s) {
    // s must be non-null and hold at least one character, because charAt(0) is read before any
    // check. A leading '#' is stripped so it is not doubled: "#3" and "3" both show as "#3".
    if (s.charAt(0) == '#') {
      s = s.substring(1);
    }
    rankText.setText("#" + s);
    showRankText();
  }
  
  public void setRankOnClickListener(View.OnClickListener l) {
    rankText.setOnClickListener(l);
  }

  public void setVictory() {
    // setRankText leaves the text size as it is, so after reset() the rank and the win label both
    // use LARGE_FONT_SIZE.
    rankText.setText("Win");
    rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_FONT_SIZE);
    showRankText();
  }
  
  public void setLine1(Spanned s) {
    line1.setText(s);
    line1.setVisibility(View.VISIBLE);
  }

  public void setLine2(Spanned s) {
    line2.setText(s);
    line2.setVisibility(View.VISIBLE);
  }

  public void setLine3(Spanned s) {
    line3.setText(s);
    line3.setVisibility(View.VISIBLE);
  }

  public void setLine1MaxLines(int i) {
    HeyzapTextView.setMaxLines(line1, i);
  }

  public void setLine2MaxLines(int i) {
    HeyzapTextView.setMaxLines(line2, i);
  }

  public void setLine3MaxLines(int i) {
    HeyzapTextView.setMaxLines(line3, i);
  }

  public void setLine4(String ctaText, IconImage image, final Uri clickUri) {
    if (ctaText != null && !ctaText.equals("") && !ctaText.equals("null")){
      line4.setText(ctaText);
      line4.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          // clickUri is captured when setLine4 runs, and each call replaces the listener, so a tap
          // uses the latest URI.
          Intent i = new Intent(Intent.ACTION_VIEW, clickUri);
          getContext().startActivity(i);
        }
      });
      
      // Cancel the load started by an earlier call, so only this call's task is tracked in
      // line4ImageTask.
      if(line4ImageTask != null) {
        line4ImageTask.cancel();
      }
      
      //Need to do this or we get the wrong icon for the deferred image load
      line4.setCompoundDrawables(null, null, null, null);  

      if(image != null){
     
        line4ImageTask = new SmartImageTask(getContext(), image.getIcon(getContext()));
        line4ImageTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
          
          @Override
          public void onComplete(Bitmap bitmap, boolean fromCache) {
            line4.setCompoundDrawablePadding(Utils.getScaledSize(4));
            line4.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(), bitmap), null, null, null);
          }
        });
        
        // Runs on the static pool shared with SmartImageView rather than on a pool owned by this
        // row.
        SmartImageView.threadPool.execute(line4ImageTask);
      } 
      line4.setVisibility(View.VISIBLE);
      lineSeparator.setVisibility(View.VISIBLE);
    }

  }

  public void setUserIconUrl(String url) {
    showUserIcon();
    userIcon.setImageUrl(url);
  }

  public void setUserIconSmartImage(SmartImage i) {
    showUserIcon();
    userIcon.setImage(i);
  }

  public void setUserIconOnClickListener(View.OnClickListener l) {
    userIcon.setOnClickListener(l);
  }

  @Override
  public void reset() {
    // The rank, user, achievement and bubble views are null-checked, but line1 to line4 and
    // lineSeparator are not, so the layout must contain those.
    super.reset();
    if (rankContainer != null) {
      rankContainer.setVisibility(View.GONE);
    }
    if (rankText != null) {
      rankText.setVisibility(View.GONE);
      rankText.setText("");
      // Restores the size that setVictory may have changed.
      rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_FONT_SIZE);
    }
    if (userIcon != null) {
      userIcon.setVisibility(View.GONE);
      setUserIconOnClickListener(null);
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userIcon.getLayoutParams();
      // 0 removes a rule, which undoes the top alignment set by
      // showUserIcon().
      lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      userIcon.setLayoutParams(lp);
    }
    if (achievementIcon != null) {
      achievementIcon.setVisibility(View.GONE);
    }
    if (speechBubble != null) {
      speechBubble.setVisibility(View.GONE);
    }
    line1.setText("");
    line2.setText("");
    line3.setText("");
    line4.setText("");
    line4.setVisibility(View.GONE);
    lineSeparator.setVisibility(View.GONE);
  }

  protected void showRankText() {
    rankText.setVisibility(View.VISIBLE);
    rankContainer.setVisibility(View.VISIBLE);
    speechBubble.setVisibility(View.VISIBLE);
    // Rank and user icon share the bubble, so hiding the user and achievement icons leaves the
    // rank as the only badge.
    userIcon.setVisibility(View.GONE);
    achievementIcon.setVisibility(View.GONE);
  }
  
  protected void showUserIcon() {
    userIcon.setVisibility(View.VISIBLE);
    // The params object is changed in place and then set again so the view picks up the new rules.
    // reset() swaps the top and bottom rules back.
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userIcon.getLayoutParams();
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    userIcon.setLayoutParams(lp);
    speechBubble.setVisibility(View.VISIBLE);
    achievementIcon.setVisibility(View.GONE);
    rankContainer.setVisibility(View.GONE);
    line3.setVisibility(View.GONE);
  }
  
}
