/*
 * A grouped-stream row that stacks a URL banner image over a placeholder image, with an overlay
 * for the pressed state; setBannerDimensions sizes all three together. When no usable size is
 * known, setBannerUrl and setBannerPlaceholderResource wait for the next pre-draw pass, measure
 * the row, apply that size, and then show their image. When a size is known they apply it at once.
 * An int array passed to setCurrentBannerDimensions receives each measured size, so a caller can
 * keep it and skip the wait next time. Touches on the banner drive the pressed overlay.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

public class BannerRow extends GroupedStreamRow {
	SmartImageView banner, bannerPlaceholder;
	View bannerPressedState;
	/**
	 * Kept so a pending pre-draw listener can be removed before a new one is added, leaving at
	 * most one deferred load for each image.
	 */
	private ViewTreeObserver.OnPreDrawListener bannerLayoutListener = null, bannerPlaceholderLayoutListener = null;
	/**
	 * Caller-owned array of {height, width}; null or -1 in either slot means the size is unknown.
	 */
	private int[] dimensions;
	
	final protected static Bitmap bannerOverlay = Utils.getSolidColorBitmap(0x88000000, 1, 1);
	
	protected static int DEFAULT_RESOURCE = R.drawable.grouped_sdk_orange_background;
	protected static int ALTERNATE_RESOURCE = R.drawable.grouped_sdk_blue_orange_background;
	protected static int LEADERBOARD_CHALLENGE_RESOURCE = R.drawable.grouped_sdk_red_blurred_background;
	String url;

	public BannerRow(Context context) {
		super(context, R.layout.grouped_stream_banner);
		setMinimumHeight(Utils.getScaledSize(78));

		bannerPlaceholder = (SmartImageView) findViewById(R.id.banner_placeholder);
		bannerPlaceholder.setVisibility(View.GONE);
		banner = (SmartImageView) findViewById(R.id.banner);
		banner.setVisibility(View.GONE);
		banner.setTopLeftCrop(true);
		banner.setOnTouchListener(listener);
		bannerPressedState = findViewById(R.id.banner_pressed_state);
		bannerPressedState.setVisibility(GONE);

		setBannerPlaceholderResource(DEFAULT_RESOURCE);
		// The second call cancels or overwrites the first, so ALTERNATE_RESOURCE is what ends up
		// shown.
		setBannerPlaceholderResource(ALTERNATE_RESOURCE);
	}
	@Override
	public void enablePadding(boolean enable) {
		setBackgroundResource(R.drawable.grouped_bg_mid_white);
		if (enable) {
			setPadding(Utils.getScaledSize(10.5f),0,Utils.getScaledSize(10.5f),0);	
		} else {
			setPadding(0, 0, 0, 0);
		}
		
	}

	
	/**
	 * Arguments are height then width. All three views must have RelativeLayout params. A
	 * caller-supplied dimensions array is updated to match.
	 */
	public void setBannerDimensions(int height, int width) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bannerPlaceholder.getLayoutParams();
		p.height = height;
		p.width = width;
		bannerPlaceholder.setLayoutParams(p);
		
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		p1.height = height;
		p1.width = width;
		banner.setLayoutParams(p1);
		
		RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) bannerPressedState.getLayoutParams();
		p2.height = height;
		p2.width = width;
		bannerPressedState.setLayoutParams(p2);
		
		if (dimensions != null) {
			dimensions[0] = height;dimensions[1]=width;
		}
		
		
	}

	/**
	 * Returns false so the touch is not consumed and the banner's own click handling still runs.
	 */
	View.OnTouchListener listener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				setPressed(false);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				setPressed(true);
			}
			return false;
		}
	};

	public void setBannerUrl(String url) {
		if (bannerLayoutListener != null) {
			getViewTreeObserver().removeOnPreDrawListener(bannerLayoutListener);
		}

		// The banner stays hidden until a new image is set; a null url leaves it hidden and keeps
		// the previous url field.
		banner.setVisibility(View.GONE);
		if (url != null) {
			this.url = url;
			if (dimensions == null || dimensions[0] == -1 || dimensions[1] == -1) {
				bannerLayoutListener = new ViewTreeObserver.OnPreDrawListener() {
	
					@Override
					public boolean onPreDraw() {
						Logger.log("bbb banner ongloballayout", url);
						int h = getHeight();
						int w = getWidth();
						
						setBannerDimensions(h, w);
	
						// The listener removes itself so it runs once, and returning true lets
						// this draw go ahead.
						getViewTreeObserver().removeOnPreDrawListener(this);
						banner.setImageUrl(url);
						banner.setVisibility(View.VISIBLE);
						
						return true;
					}
	
				};
				getViewTreeObserver().addOnPreDrawListener(bannerLayoutListener);
			} else {
				setBannerDimensions(dimensions[0], dimensions[1]);
				banner.setImageUrl(url);
				banner.setVisibility(View.VISIBLE);
			}
			
		}

	}


	public void setBannerPlaceholderResource(final int resource) {
		bannerPlaceholder.setVisibility(View.GONE);
		if (bannerPlaceholderLayoutListener != null) {
			getViewTreeObserver().removeOnPreDrawListener(bannerPlaceholderLayoutListener);
		}
		if (dimensions == null || dimensions[0] == -1 || dimensions[1] == -1) {
			bannerPlaceholderLayoutListener = new ViewTreeObserver.OnPreDrawListener() {
	
				@Override
				public boolean onPreDraw() {
					int h = getHeight();
					int w = getWidth();
					
					setBannerDimensions(h, w);
	
					getViewTreeObserver().removeOnPreDrawListener(this);
					bannerPlaceholder.setImageResource(resource);
					bannerPlaceholder.setVisibility(View.VISIBLE);
					return true;
				}
			};
			getViewTreeObserver().addOnPreDrawListener(bannerPlaceholderLayoutListener);
		} else {
			setBannerDimensions(dimensions[0], dimensions[1]);
			bannerPlaceholder.setImageResource(resource);
			bannerPlaceholder.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Also detaches the banner's touch listener, so banner touches no longer toggle the pressed
	 * overlay.
	 */
	public void reset() {
		url = null;
		banner.setOnTouchListener(null);
	}
	
	public void setCurrentBannerDimensions(int[] hw) {
		this.dimensions = hw;
	}
	@Override
	public void setPressed(boolean pressed) {
		if (bannerPressedState != null) {
			if (pressed && isClickable()) {
				bannerPressedState.setVisibility(View.VISIBLE);
			} else {
				bannerPressedState.setVisibility(View.GONE);
			}
		}
	}
}
