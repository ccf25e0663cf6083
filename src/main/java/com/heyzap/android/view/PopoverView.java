/*
 * Runs a full-size overlay that holds a content container with a popover background and an arrow
 * image above it. Callers put a single view in with setContentView, then call show to fade the
 * popover in, or showAtPoint to place the container and arrow relative to a screen point. Any
 * touch on the overlay hides it. isVisible records the state changed by these methods, and
 * isShowing reports it.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

public class PopoverView extends FrameLayout {

	protected LinearLayout container = null;
	ImageView arrow = null;
	/**
	 * Only show, showAtPoint and hide update this flag. Calling setVisibility directly leaves it
	 * unchanged.
	 */
	boolean isVisible = false;
	
	public PopoverView(Context context) {
		super(context);

		initComponents(context);
	}
    public PopoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
		initComponents(context);
    }
    public PopoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
		initComponents(context);
    }


	private void initComponents(Context context){
		// Display density turns the 30-unit arrow size into pixels.
		float scale = getContext().getResources().getDisplayMetrics().density;
		// hides the popover when touched
		setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				hide();
				// Returning false leaves the event unconsumed, so the overlay hides without
				// swallowing the touch.
				return false;
			}
			
		});
		
		container = new LinearLayout(context);
		container.setBackgroundResource(R.drawable.bkg_popover);
		
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// LEFT is only the starting gravity; showAtPoint replaces it.
		containerParams.gravity = Gravity.LEFT;
		
		addView(container, containerParams);
		
		
		// arrows
		FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
		
		arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.bkg_popover_arrow);

		addView(arrow, arrowParams);
	}
	
	public void clearContainer(){
		container.removeAllViews();
	}
	
	/**
	 * Clears the container first, so it holds at most one content view.
	 */
	public void setContentView(View view){
		clearContainer();
		container.addView(view);
	}
	
	public void show(){
		this.isVisible = true;
		setVisibility(VISIBLE);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		this.startAnimation(fadeInAnimation);
	}
	
	public boolean isShowing(){
		return isVisible;
	}
	
	public void hide(){
		this.isVisible = false;
		setVisibility(GONE);
	}
	
	public void showAtPoint(Point point, boolean anchorBottom){
		Logger.log("Immad show point", point, anchorBottom);
		this.isVisible = true;
		setVisibility(VISIBLE);
		
		int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
		int arrowMargin = Utils.getScaledSize(13);
		
		FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
		
		// The container hugs the screen side nearer the point. With a width of 1080, x = 700 is
		// past 540 and gives RIGHT.
		containerParams.gravity = point.x > screenWidth / 2 ? Gravity.RIGHT : Gravity.LEFT;
		
		// Places the container's top arrowMargin below the point.
		containerParams.setMargins(0, point.y + arrowMargin, 0, 0);
		
		FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrow.getLayoutParams();
		// Uses the heights from the last layout pass, which are 0 before the views were first laid
		// out. For example, container 200, margin 13, arrow 30 and a scaled 2 of 2 give 200 + 13 -
		// (15 + 2) = 196.
		int bottomMargin = container.getHeight() + arrowMargin - (arrow.getHeight()/2 + Utils.getScaledSize(2));
		
		Logger.log("Immad show point", point, anchorBottom, bottomMargin, container.getHeight(), arrow.getHeight());
		// The arrow's left edge sits at point.x. With anchorBottom it drops bottomMargin below
		// point.y toward the container's lower edge; otherwise its top sits at point.y.
		arrowParams.setMargins(point.x, point.y + (anchorBottom ? bottomMargin : 0), arrowParams.rightMargin, anchorBottom ? 0 : arrowParams.bottomMargin);
		arrowParams.gravity = Gravity.TOP | Gravity.LEFT;
		arrow.setLayoutParams(arrowParams);
		arrow.requestLayout();
		// A zero-duration rotation with fillAfter flips the arrow 180 degrees when anchored at the
		// bottom. Otherwise the 0-degree rotation resets any earlier flip.
		RotateAnimation rotation = new RotateAnimation(anchorBottom ? 180 : 0, anchorBottom ? 180 : 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setFillAfter(true);
		rotation.setDuration(0);
		arrow.startAnimation(rotation);
		this.requestLayout();
		Logger.log("showing");
	}
	
	public void showAtView(View v){
		
	}
}
