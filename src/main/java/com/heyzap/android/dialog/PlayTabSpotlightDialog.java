/*
 * Covers the screen with a dark layer that has a soft clear circle around a given point, with two
 * fixed text labels on top; any touch hides it. The Spotlight view reads the outer x, y and RADIUS
 * when it draws, while the labels are placed by padding rather than by those coordinates.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ClickableToast;

public class PlayTabSpotlightDialog extends ClickableToast {

	private int x;
	private int y;
	/**
	 * Radius of the clear circle in raw pixels, unlike the label paddings, which go through
	 * Utils.getScaledSize.
	 */
	int RADIUS=320;
	private Context context;
	
	
	public PlayTabSpotlightDialog(Context context, int centerLeft, int centerTop) {
		super(context);
		this.context = context;
		x = centerLeft;
		y = centerTop;
		
		// Added first so that the labels added after it draw above the dark layer.
		addView(new Spotlight(context));
		
		TextView t = new TextView(context);
		t.setText("Get Started");
		t.setTextColor(Color.WHITE);
		t.setPadding(Utils.getScaledSize(18), Utils.getScaledSize(297),0,0);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		t.setTypeface(null, Typeface.BOLD);
		addView(t);
		
		TextView t2 = new TextView(context);
		t2.setText("Play your favorite games.\nPlay friends and find new players.");
		t2.setSingleLine(false);
		t2.setTextColor(Color.WHITE);
		t2.setPadding(Utils.getScaledSize(18), Utils.getScaledSize(320),0,0);
		t2.setWidth(Utils.getScaledSize(200));
		t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(t2);
		
		
	}
	
	@Override
	public WindowManager.LayoutParams getWmParams() {
		WindowManager.LayoutParams params = super.getWmParams();
		// Full-screen params, so the dim layer covers everything and catches touches anywhere.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;
		params.verticalMargin = 0f;
		
		
		params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		return params;
	}
	
	/**
	 * Any touch anywhere dismisses the spotlight, and the event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hide();
		return true;
	}
	
	
	
	private class Spotlight extends View{

		public Spotlight(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

		}

		public Spotlight(Context context, AttributeSet attrs) {
			super(context, attrs);

		}

		public Spotlight(Context context) {
			super(context);

		}

		@Override
		public void onDraw(Canvas canvas) {
			Paint p = new Paint();
			p.setDither(true);
			p.setColor(0xDD000000);
			canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),p);
			
			 // Punch a soft-edged hole around (x, y) in the dark overlay
			 RadialGradient gradiente = new RadialGradient(x, y, RADIUS, 0xEE000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			                      
			 // DST_OUT removes the dark layer already drawn, in proportion to the gradient's
			 // alpha. At the center the 0xDD layer keeps about 221 * 17 / 255 ≈ 15 of its alpha,
			 // and at RADIUS it keeps all of it.
			 p.setShader(gradiente);
			 p.setColor(Color.BLACK);
			 p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			 canvas.drawCircle(x, y, RADIUS, p);
			 	
			super.onDraw(canvas);
		}
		
	}
}
