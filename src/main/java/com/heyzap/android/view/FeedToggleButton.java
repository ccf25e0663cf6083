/*
 * Draws a segmented-control tab inside a RadioGroup. onDraw picks a left, middle or right
 * background from the button's index and checked state, then draws the text centred at mX, which
 * onSizeChanged keeps at half the width. The text size is kept in its own field because onDraw
 * builds a fresh Paint from it.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;

public class FeedToggleButton extends RadioButton {

  private float mX;
  private float textSize = 14;

  public FeedToggleButton(Context context) {
    super(context);
  }

  public FeedToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FeedToggleButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setTextSize(float textSize) {
    super.setTextSize(textSize);
    this.textSize = textSize;
  }

  @Override
  public void onDraw(Canvas canvas) {
    final float scale = getContext().getResources().getDisplayMetrics().density;
    String text = getText().toString();
    Paint textPaint = new Paint();
    textPaint.setAntiAlias(true);
    
    // Measured with the new Paint's default size, before the size below is applied.
    float currentHeight = textPaint.measureText("x");
    // Scales the stored size by density and rounds it: 14 at density 2 gives 28.5, which truncates
    // to 28.
    float textSize = (int) (this.textSize * scale + 0.5f);
    textPaint.setTextSize(textSize);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(FontUtils.boldTypeface);

    // The parent must be a RadioGroup or this cast fails; a lone child is index 0 and gets the
    // left background.
    RadioGroup container = (RadioGroup)getParent();
    int children = container.getChildCount();
    int index = container.indexOfChild(this);
    int bg = 0;

    if (isChecked()) {
      textPaint.setColor(0xff616b73);
      textPaint.setShadowLayer(0.01f, 0, 1, 0xffffffff);

      if (index == 0) {
        bg = R.drawable.subnav_left_bg_sel;
      }
      else if (index == children - 1) {
        bg = R.drawable.subnav_right_bg_sel;
      }
      else {
        bg = R.drawable.subnav_mid_bg_sel;
      }
    } else {
      textPaint.setColor(0xff3b7eb9);
      textPaint.setShadowLayer(0.01f, 0, 1, 0xffffffff);

      if (index == 0) {
        bg = R.drawable.subnav_left_bg;
      }
      else if (index == children - 1) {
        bg = R.drawable.subnav_right_bg;
      }
      else {
        bg = R.drawable.subnav_mid_bg;
      }
    }

    setBackgroundResource(bg);
    // At density 1.5 the offset below the vertical centre equals the measured width of "x".
    float h = getHeight()/2 + (scale / 1.5f * currentHeight);
    canvas.drawText(text, mX, 1 + h, textPaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    mX = w * 0.5f;
  }

}
