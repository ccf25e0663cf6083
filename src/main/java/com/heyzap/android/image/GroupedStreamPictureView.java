/*
 * Image view that keeps the measured width and takes its height from the drawable's aspect ratio.
 * The height is capped so the view is never taller than it is wide, and with no drawable the
 * parent's measurement stands.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.util.AttributeSet;

import com.heyzap.android.util.Utils;

public class GroupedStreamPictureView extends SmartImageView {
	private int maxHeightAR = Utils.getScaledSize(200);

	public GroupedStreamPictureView(Context context) {
		super(context);
	}
	
	public GroupedStreamPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupedStreamPictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    if (getDrawable() != null) {
	      int width = MeasureSpec.getSize(widthMeasureSpec);
	      int calculatedHeight = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
	      
	      /* Enforce max aspect ratio */
	      if(calculatedHeight >= width){
	      	// Example: width 400 with a 100x300 drawable gives 1200, which is capped to 400. The
	      	// center crop then fills that square without distorting the picture.
	      	calculatedHeight = width;
	      	setScaleType(ScaleType.CENTER_CROP); // preserve aspect ratio, but crop
	      }
	      int height = calculatedHeight;
	      setMeasuredDimension(width, height);
	    }

	  }

		public int getMaxHeightAR() {
			return maxHeightAR;
		}
		
		public void setMaxHeightAR(int maxHeight) {
			this.maxHeightAR = maxHeight;
		}
}
