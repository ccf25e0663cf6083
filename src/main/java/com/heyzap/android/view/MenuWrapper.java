/*
 * Frame that adds a small menu icon in its top-right corner and routes click listeners set on the
 * frame to that icon. A touch delegate on the frame forwards touches within a large area to the
 * icon.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.heyzap.android.R;
import com.heyzap.android.util.Utils;

public class MenuWrapper extends FrameLayout {

	private ImageView menuButton;
	
	public MenuWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MenuWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuWrapper(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		
		menuButton = new ImageView(this.getContext());
		// Right padding from Utils.getScaledSize(6) keeps the icon off the frame edge.
		menuButton.setPadding(0, 0, Utils.getScaledSize(6), 0);
		menuButton.setImageResource(R.drawable.comment_action_drawable);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;		
		menuButton.setLayoutParams(params);
		
        Rect r = new Rect();
        // The icon has not been laid out yet, so its hit rect is all zeros and the expanded rect
        // spans 1000 pixels each way around the frame's origin, a 2000 by 2000 area.
        menuButton.getHitRect(r);
        
        r.top -= 1000;
        r.bottom += 1000;
        r.left -= 1000;
        r.right += 1000;

        TouchDelegate touchDelegate = new TouchDelegate(r, menuButton);
        setTouchDelegate(touchDelegate);

		this.addView(menuButton);
		
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// A listener set on the wrapper goes to the icon instead; the frame itself gets no click
		// listener.
		menuButton.setOnClickListener(l);
	}

}
