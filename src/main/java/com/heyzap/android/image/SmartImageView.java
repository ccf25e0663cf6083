/*
 * Image view that loads a SmartImage on pool threads, showing the loading drawable, then the
 * loaded result or a fallback. setImage cancels the previous task and starts a new one on a shared
 * four-thread pool. Its handler applies a result only if that task is still current. Scale-up
 * sizing, top-left crop through the image matrix, a pressed-state overlay bitmap and a darkening
 * touch overlay hook into measuring, framing and setting drawables. Completion listeners fire on
 * the next finished load and are then removed.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.heyzap.android.util.Callback;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	private static final int LOADING_THREADS = 4;
	/**
	 * Static and shared by every view, so at most four loads run at once. cancelAllTasks swaps in
	 * a new pool.
	 */
	public static ExecutorService threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
	private SmartImageTask currentTask;
	/**
	 * Key of the last image that loaded successfully. setImage compares against it to skip the
	 * loading placeholder when the same image is set again.
	 */
	private String loadedImageKey;
	private SmartImage image;
	private boolean everAnimated = false;
	private Drawable mask;
	private Integer loadedBackgroundColor;
	private boolean scaleUp = false;
	private ArrayList<Callback<SmartImageView>> listeners = new ArrayList<Callback<SmartImageView>>();
	private boolean showOverlayOnClick = false;
	private boolean topLeftCrop = false;
	/**
	 * Scale type saved when top-left crop switches to MATRIX and restored when crop is turned off.
	 * It stays null until crop has been turned on.
	 */
	private ScaleType originalScapeType = null;
	private Bitmap pressedStateOverlay = null;

	public SmartImageView(Context context) {
		super(context);
		init(null);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public void setTopLeftCrop(boolean cropToTopLeft) {
		this.topLeftCrop = cropToTopLeft;
		if(cropToTopLeft) {
			originalScapeType = getScaleType();
			setScaleType(ScaleType.MATRIX);
		} else {
			if(originalScapeType != null) {
				setScaleType(originalScapeType);
			}
		}
	}

	public void init(AttributeSet attrs) {
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public void setMask(Drawable mask) {
		this.mask = mask;
	}

	public void setScaleUp(boolean scaleUp) {
		this.scaleUp = scaleUp;
		// FIT_XY stretches the drawable over the view, and onMeasure makes the height follow the
		// drawable's aspect ratio, so the stretch does not distort it.
		this.setScaleType(ScaleType.FIT_XY);
	}
	
	public void setLoadedBackgroundColor(int color) {
		this.loadedBackgroundColor = color;
	}
	
	public void addOnCompleteListener(Callback<SmartImageView> callback) {
		listeners.add(callback);
	}

	// Convenience method
	public void setImageUrl(String url) {
		setImage(new WebImage(url));
	}

	// Convenience method
	public void setImageUrl(String url, Integer fallbackResource) {
		setImage(new WebImage(url), fallbackResource);
	}

	// Convenience method
	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource) {
		setImage(new WebImage(url), fallbackResource, loadingResource);
	}

	// Convenience method
	public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource, boolean animateOnLoad) {
		setImage(new WebImage(url), fallbackResource, loadingResource, animateOnLoad);
	}

	// Convenience method
	public void setImageContact(long contactId) {
		setImage(new ContactImage(contactId));
	}

	// Convenience method
	public void setImageContact(long contactId, Integer fallbackResource) {
		setImage(new ContactImage(contactId), fallbackResource);
	}

	// Convenience method
	public void setImageContact(long contactId, Integer fallbackResource, Integer loadingResource) {
		setImage(new ContactImage(contactId), fallbackResource, loadingResource);
	}

	public void setImage(final SmartImage image) {
		setImage(image, null, null);
	}

	public void setImage(final SmartImage image, final Integer fallbackResource) {
		// Here the fallback also serves as the loading image.
		setImage(image, fallbackResource, fallbackResource, false);
	}

	public void setImage(final SmartImage image, final Integer fallbackResource, final Integer loadingResource) {
		setImage(image, fallbackResource, loadingResource, false);
	}

	public void setImage(final SmartImage image, final Integer fallbackResource, final Integer loadingResource, final boolean animateOnLoad) {
		setImage(image, null, null, fallbackResource, loadingResource, animateOnLoad);
	}

	public void setImage(final SmartImage image, final Bitmap fallbackBitmap, final Bitmap loadingBitmap, final boolean animateOnLoad) {
		setImage(image, fallbackBitmap, loadingBitmap, null, null, animateOnLoad);
	}

	public void setImage(final SmartImage image, final Bitmap fallbackBitmap, final Bitmap loadingBitmap, final Integer fallbackResource, final Integer loadingResource, final boolean animateOnLoad) {
		// A task already running is cancelled here, so its result cannot replace this
		// fallback.
		if(image == null){
			cancelCurrentTask();
			if(fallbackBitmap != null) {
				setImageBitmap(fallbackBitmap);
			} else if(fallbackResource != null){
				setImageResource(fallbackResource);
			} else {
				setImageDrawable(null);
			}

			return;
		}

		this.image = image;

		// When the key matches the last successful load, the current drawable stays up during the
		// reload instead of flashing the placeholder.
		if(loadedImageKey == null || !image.getImageKey().equals(loadedImageKey)){
			if(loadingBitmap != null){
				setImageBitmap(loadingBitmap);
			}else if(loadingResource != null){
				setImageResource(loadingResource);
			}else{
				setImageDrawable(null);
			}
		}

		/* Cancel any existing task */
		cancelCurrentTask();

		/* Set up new task */
		final SmartImageTask task = new SmartImageTask(getContext(), image);
		// The handler compares this final local with currentTask. After a later setImage, any
		// message this task already posted is ignored.
		currentTask = task;
		currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
			@Override
			public void onComplete(Bitmap bitmap, boolean fromCache) {
				if(task != currentTask) {
					return;
				}
				// On a null bitmap the fallback is shown if one was given; otherwise the loading
				// drawable stays. loadedImageKey changes only on success.
				if(bitmap != null){
					setImageFromSmartImageTask(bitmap);

					loadedImageKey = image.getImageKey();
				}else if(fallbackBitmap != null){
					setImageBitmap(fallbackBitmap);
				}else if(fallbackResource != null){
					setImageResource(fallbackResource);
				}

				/* Fade in only once, and not for images loaded from cache */
				if(animateOnLoad && !everAnimated && !fromCache) {
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(500);
					startAnimation(fadeIn);
					// The flag is per view, so a view fades in at most once, however many images
					// it later loads.
					everAnimated = true;
				}
				
				if(loadedBackgroundColor != null) {
					SmartImageView.this.setBackgroundColor(loadedBackgroundColor);
				}
				
				// Listeners are cleared after this loop, so each one hears only the next
				// completion, whether it succeeded or fell back.
				for(com.heyzap.android.util.Callback<SmartImageView> cb : listeners)
					cb.call(SmartImageView.this);
				
				listeners.clear();
				
			}
		});

		// The handler was created on the thread calling setImage, so onComplete runs there, not on
		// the pool thread.
		threadPool.execute(currentTask);
	}
	
	/**
	 * Set an image from a SmartImageTask
	 * @param bitmap
	 */
	public void setImageFromSmartImageTask(final Bitmap bitmap) {
		// The pressed state shows the bitmap with the overlay layered on top. The empty state set
		// matches every state and is added last, because StateListDrawable uses the first match.
		if(pressedStateOverlay != null) {
			StateListDrawable d = new StateListDrawable();
			Drawable imageD = new BitmapDrawable(getResources(), bitmap);
			Drawable pressedD = new BitmapDrawable(getResources(), pressedStateOverlay);
			LayerDrawable pressedLayer = new LayerDrawable(new Drawable[] { imageD, pressedD });
			d.addState(new int[] {android.R.attr.state_pressed}, pressedLayer);
			d.addState(new int[] {}, imageD);
			this.setImageDrawable(d);
		} else {
			setImageBitmap(bitmap);
		}
	}
	
	public static void cancelAllTasks(){
		// shutdownNow interrupts running loads and drops queued ones. A new pool is needed because
		// a shut-down executor rejects further work.
		threadPool.shutdownNow();
		threadPool = Executors.newFixedThreadPool(LOADING_THREADS);
	}

	/**
	 * Marking the task cancelled stops it before or after loading. Clearing currentTask makes its
	 * handler ignore a message it already sent.
	 */
	public synchronized void cancelCurrentTask() {
		if(currentTask != null){
			currentTask.cancel();
			currentTask = null;
		}
	}

	@Override
	public void setImageDrawable(final Drawable d) {
		final Drawable upDrawable = d;
		
		if(d != null && showOverlayOnClick) {
			// The down drawable is the image with a translucent black layer over it. Touch events
			// swap between the two through ImageView's own setter, bypassing this override.
			final Drawable transparentLayer = new ColorDrawable(0x44000000);
			final Drawable downDrawable = new LayerDrawable(new Drawable[] {
				d, transparentLayer
			});
			
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Drawable current = SmartImageView.this.getDrawable();
					// Touches are ignored once another drawable has replaced this pair, such as a
					// newer image.
					if (current != upDrawable && current != downDrawable) {
						return false;
					}
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						
						SmartImageView.super.setImageDrawable(upDrawable);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_MOVE) {
						SmartImageView.super.setImageDrawable(downDrawable);
					}
					
					/*
					 * Restore the unpressed drawable shortly afterwards, since
					 * the pressed overlay may otherwise stay visible.
					 */
					SmartImageView.this.postDelayed(new Runnable() {
						@Override
						public void run() {
							// This calls the override, not ImageView's setter, so each restore
							// rebuilds the down layer and installs a new touch listener.
							setImageDrawable(upDrawable);
						}
					}, 150); // For canceling without scrolling
					
					// Returning false leaves the event unconsumed, so click handling still runs.
					return false;
				}
			});
			super.setImageDrawable(upDrawable);
		
		} else {
			super.setImageDrawable(d);
		}
	}

	/**
	 * Returns a SmartImage that's attached to this view
	 */
	public SmartImage getSmartImage() {
		return image;
	}
	
	@Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    if(scaleUp && getDrawable() != null) {
	      int width = MeasureSpec.getSize(widthMeasureSpec);
	      // Example: width 300 with a 200x100 drawable gives height 150, keeping the drawable's
	      // proportions at full width.
	      int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
	      setMeasuredDimension(width, height);
	    } else {
	      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }

	  }

	public void setShowOverlayOnClick(boolean show) {
		this.showOverlayOnClick = show;
	}
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		if(topLeftCrop && getDrawable() != null) {
			  Matrix matrix = getImageMatrix();
	        
	        // The larger factor fills both sides from the top-left corner and crops the excess.
	        // For example, a 300x200 view with a 100x100 drawable scales by 3 and loses 100 px at
	        // the bottom. The size is taken from the new frame bounds, since super.setFrame runs
	        // last.
	        float scaleFactorWidth = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();
			  float scaleFactorHeight = (float) (b - t) / (float) getDrawable().getIntrinsicHeight();
	        float scaleFactor = Math.max( scaleFactorWidth, scaleFactorHeight );
	        
	        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
	        setImageMatrix(matrix);
		}
		return super.setFrame(l, t, r, b);
	}
	
	public void setPressedStateOverlay(Bitmap overlay) {
		this.pressedStateOverlay = overlay;
	}
}
