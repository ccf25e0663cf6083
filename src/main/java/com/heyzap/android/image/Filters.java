/*
 * Bitmap transforms that plug into SmartImage as filters: each nested class takes a source bitmap
 * and a Context in filter(), returns a transformed bitmap, and supplies a getCacheKey string that
 * names the filter and, for the configurable ones, its settings. Most of them draw onto a fresh
 * ARGB_8888 canvas, using Porter-Duff modes to clip the image to a mask shape and then lay a frame
 * or background over it. Several icon filters decode their mask or background drawables lazily
 * into static nine-patch caches, so later calls skip the decode. The getPlaceholder helpers run a
 * filter over a 1x1 solid-color bitmap, which gets scaled up to a flat-colored icon of the same
 * shape.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.Arrays;

public class Filters {

	/**
	 * Stretches to an exact width and height with no regard to aspect ratio; the no-arg
	 * constructor leaves both at 0, so the fields must be set to positive values before filter
	 * runs, because Bitmap.createScaledBitmap rejects zero sizes.
	 */
	public static class Resize extends SmartImage.SmartImageFilter {
		protected int width, height;
		public Resize(){}
		public Resize(int width, int height){
			this.width = width;
			this.height = height;
		}
		@Override
		protected Bitmap filter(Bitmap b, Context context) {
			// A null source yields null; otherwise the bilinear-filtered scale gives smoother
			// results than nearest-neighbour at the cost of speed.
			return b == null ? null : Bitmap.createScaledBitmap(b, this.width, this.height, true);
		}
		@Override
		public String getCacheKey() {
			return "1Resize-"+String.valueOf(this.width)+"x"+String.valueOf(this.height);
		}
	}

	public static class ResizeKeepingAspectRatio extends SmartImage.SmartImageFilter {
		protected int height, width;
		public ResizeKeepingAspectRatio(int destWidth,int destHeight){
			this.height = destHeight;
			this.width=destWidth;
		}
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap resizedBitmap=null;
			Logger.log("Screenshot In the filter part");
			if(source!=null){
				int previousWidth = source.getWidth();
	            int previousHeight = source.getHeight();
	            Logger.log("Screenshot Previous height width", previousHeight,previousWidth);
	            // Each factor is the ratio of target to source on one axis; for a 400x200 source
	            // into 100x100 these are 0.25 and 0.5.
	            float factorX=(float)width / previousWidth;
				float factorY =(float)height / previousHeight;
				Logger.log("Screenshot scaling factor", factorY,factorX);
				// Keeping the smaller factor on both axes makes the whole image fit inside the box
				// without distortion; in the 400x200 example both become 0.25, giving 100x50.
				if(factorX > factorY) {
					factorX = factorY;
				}else {
					factorY = factorX;
				}
				// Capping at 1 means the filter only shrinks: a 50x50 source into 100x100 would
				// get factor 2, is capped to 1, and comes out unchanged in size.
				if(factorX > 1) {
					factorX = 1;
					factorY = factorX;
				}
				Logger.log("Screenshot scaling factor", factorY,factorX);
	            // These computed sizes are only logged as the expected outcome; the returned size
	            // is whatever createBitmap produces from the matrix.
	            int newWidth=(int)(previousWidth*factorX);
	            int newHeight=(int)(previousHeight*factorY);
	            
	            Matrix matrix = new Matrix();
	            matrix.postScale(factorX, factorY);
	            Logger.log("Screenshot New height width should be", newHeight,newWidth);
	            // Building the bitmap from the full source rectangle and a scale matrix applies
	            // the uniform factor, with filtering turned on for smoother downscaling.
	            resizedBitmap = Bitmap.createBitmap(source, 0, 0, previousWidth, previousHeight, matrix, true);
	            Logger.log("Screenshot New height width", resizedBitmap.getHeight(),resizedBitmap.getWidth());
			}
			return resizedBitmap;
		}

			@Override
		public String getCacheKey() {
			return "ResizeKeepingAspectRatio-"+String.valueOf(this.height)+String.valueOf(this.width);
		}
	}
	
	/**
	 * Clips the image to a rounded rectangle with the given corner radius in pixels (default 10),
	 * leaving the cut corners transparent.
	 */
	public static class RoundedCorners extends SmartImage.SmartImageFilter {
		protected float radius = 10f;
		public RoundedCorners(){}
		public RoundedCorners(float radius){
			this.radius = radius;
		}
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap result = null;
			if(source != null){
				// The output keeps the source dimensions and needs an alpha channel so the corners
				// can be transparent.
				result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				final RectF bitmapRect = new RectF (0, 0, source.getWidth(), source.getHeight());
				canvas.drawARGB(0, 0, 0, 0);
				// Only the full alpha of this color matters: under SRC_IN the next draw keeps
				// source pixels in proportion to the alpha already painted, and the gray itself
				// never shows.
				paint.setColor(0xFF424242);
				canvas.drawRoundRect(bitmapRect, radius, radius, paint);
				// SRC_IN keeps each source pixel only where the rounded rectangle was drawn, so
				// the corners stay transparent.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				paint.setFilterBitmap (true);
			    canvas.drawBitmap(source, 0, 0, paint);
			}
			return result;
		}
		@Override
		public String getCacheKey() {
			return "RoundedCorners-"+String.valueOf(this.radius);
		}
	}
	
	/**
	 * Draws the source through a zero-saturation color matrix onto a new bitmap of the same size,
	 * removing color while keeping the source alpha; a null source is not checked for.
	 */
	public static class GrayscaleFilter extends SmartImage.SmartImageFilter {
		

		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			int height = source.getHeight();
			int width = source.getWidth();
			
			// Create a mutable bitmap
			Bitmap monoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(monoBitmap);
			Paint p = new Paint();
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 collapses each pixel's RGB to a weighted luminance value.
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			p.setColorFilter(f);
			c.drawBitmap(source, 0, 0, p);
			
			return monoBitmap;
		}

		public String getCacheKey() {
			return "Monochrome";
		}
	}
	
	/**
	 * Lightens or darkens the image by overlaying white or black at an alpha equal to the
	 * magnitude of the level.
	 */
	public static class BrightnessShiftFilter extends SmartImage.SmartImageFilter
	{
		/**
		 * Each instance uses the level passed to its own constructor.
		 */
		protected int brightnessShift = 0;
		
		public BrightnessShiftFilter(int brightnessLevel)
		{
			brightnessShift = brightnessLevel;
		}
		
		
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			int height = source.getHeight();
			int width = source.getWidth();
			
			// Create a mutable bitmap
			Bitmap brightnessBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(brightnessBitmap);
			Paint p = new Paint();
			
			// SRC_ATOP blends the tint over each pixel but keeps that pixel's own alpha, so
			// transparent areas stay transparent; a level of 64 mixes in white at alpha 64 (about
			// a quarter), and -64 mixes in black at the same strength. Color.argb packs the alpha
			// into one byte, so the magnitude should stay within 0 to 255.
			if(brightnessShift > 0)
				p.setColorFilter(new PorterDuffColorFilter(Color.argb(brightnessShift, 255, 255, 255), PorterDuff.Mode.SRC_ATOP));
			else
				p.setColorFilter(new PorterDuffColorFilter(Color.argb(-brightnessShift, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
			


			c.drawBitmap(source, 0, 0, p);
			
			return brightnessBitmap;
		}


		
		public String getCacheKey() {
			return "BrightnessShift-" + String.valueOf(brightnessShift) + String.valueOf(System.currentTimeMillis()); // the timestamp makes every key unique, so results are never reused from the cache
		}
	}
	
	/**
	 * Redraws the source at a uniform transparency given by the level, on the 0 to 255 scale of
	 * Paint.setAlpha.
	 */
	public static class OpacityFilter extends SmartImage.SmartImageFilter
	{
		/**
		 * Each instance uses the level passed to its own constructor.
		 */
		protected int opacity = 0;
		
		public OpacityFilter(int opacityLevel)
		{
			opacity = opacityLevel;
		}
		
		
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			int height = source.getHeight();
			int width = source.getWidth();
			
			// Create a mutable bitmap
			Bitmap monoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(monoBitmap);
			Paint p = new Paint();
			
			// The paint alpha scales every drawn pixel's alpha; for example 128 draws the image at
			// roughly half opacity, 255 leaves it as is and 0 makes it invisible.
			p.setAlpha(opacity);
			


			c.drawBitmap(source, 0, 0, p);
			
			return monoBitmap;
		}


		
		public String getCacheKey() {
			return "BrightnessShift-" + String.valueOf(opacity);
		}
	}
	
	/**
	 * Recolors every visible pixel of the source with the given packed ARGB color, keeping the
	 * source's shape and alpha.
	 */
	public static class SolidColorFilter extends SmartImage.SmartImageFilter
	{
		int color;
		
		public SolidColorFilter(int color)
		{
			super();
			this.color = color;
		}
		
		
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			int height = source.getHeight();
			int width = source.getWidth();
			
			// Create a mutable bitmap
			Bitmap colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(colorBitmap);
			Paint p = new Paint();

			// Masks and shifts split the packed int into channels before Color.argb rebuilds it;
			// for red, green and blue, a color whose low three bytes are 0xFF8000 yields red 255,
			// green 128 and blue 0.
			int alpha = (color & 0xFF000000) >> 24;
			int red = (color & 0x00FF0000) >> 16;
			int green = (color & 0x0000FF00) >> 8;
			int blue = (color & 0x000000FF);

			// With SRC_ATOP the tint covers each source pixel in proportion to the tint's alpha,
			// while the result keeps the pixel's own alpha.
			p.setColorFilter(new PorterDuffColorFilter(Color.argb(alpha, red, green, blue), PorterDuff.Mode.SRC_ATOP));

			c.drawBitmap(source, 0, 0, p);
			
			return colorBitmap;
		}


		
		public String getCacheKey() {
			return "Color-" + String.valueOf(color);
		}
	}
	
	/* Filter for images that have an alpha channel */
	public static class Trim extends SmartImage.SmartImageFilter {
		/**
		 * A scanned pixel counts as content only when its alpha is strictly greater than this
		 * value, so an alpha exactly at the threshold is still trimmed.
		 */
		protected int alphaThreshold = 64;
		/**
		 * Fraction of the width and of the height that bounds how many pixels may be cut from each
		 * edge; the smaller of the two bounds applies.
		 */
		protected float maxTrim = 0.25f;
		
		/* Create an image trim filter with the default settings */
		public Trim(){}
		
		/* Create an image trim filter with specified settings 
		 * alphaThreshold - Alpha values below this number will be cut off. Valid values are from 0 to 255.
		 * maxTrim - Don't trim more than this percentage at each side of the image. Valid values are from 0 to 1.
		 */
		public Trim(int alphaThreshold, float maxTrim){
			this.alphaThreshold = alphaThreshold;
			this.maxTrim = maxTrim;
		}

		@Override
		protected Bitmap filter(Bitmap source, Context context) {			
			if(source != null) {
				int sourceWidth = source.getWidth();
				int sourceHeight = source.getHeight();
				int i = 0;
				
				// Integer division happens first, so for a width of 10 the column is 10 / 4 * 3 =
				// 6, not 7.
				int xMidPoint = sourceWidth / 4 * 3; // The point in the image we scan for top and bottom pixels
				int yMidPoint = sourceHeight / 2; // The point in the image we scan for left and right pixels
				
				// Step i checks the pixels i in from each edge, along one column for top and
				// bottom and one row for left and right; for a 100x80 image with maxTrim 0.25 the
				// loop runs at most while i < 25 and i < 20, so at most 20 steps.
				for(; i < sourceWidth * maxTrim && i < sourceHeight * maxTrim; ++i) {
					int top = Color.alpha(source.getPixel(xMidPoint, i));
					int left = Color.alpha(source.getPixel(i, yMidPoint));
					int bottom = Color.alpha(source.getPixel(xMidPoint, sourceHeight - i - 1));
					int right = Color.alpha(source.getPixel(sourceWidth - i - 1, yMidPoint));
					// The first opaque hit on any of the four sides stops the scan, so the trim
					// depth is set by whichever side reaches content first.
					if(top > alphaThreshold || left > alphaThreshold || bottom > alphaThreshold || right > alphaThreshold)
						break; // This iteration has exceeded the bounds
				}
				
				// The same depth i is cut from all four sides: with i = 20 on a 100x80 image the
				// result is the 60x40 region starting at (20, 20). When i is 0 the source object
				// itself is returned without copying.
				if(source != null && i > 0) {
					source = Bitmap.createBitmap(source, i, i, sourceWidth - i * 2, sourceHeight - i * 2);
				}
			}
			
			return source;
		}
		@Override
		public String getCacheKey() {
			return "Trim-"+String.valueOf(this.alphaThreshold)+String.valueOf(this.maxTrim);
		}
	}
	
	
	/* 
     *  This filter takes a bitmap and resizes it to fit inside the mask.
     *  It also applies the background image.
     */
	public static class StreamGameIconFilter extends SmartImage.SmartImageFilter {
		
		/* 
		 * The nine-patches are cached per thread.
		 */
		protected static ThreadLocal<NinePatch> cachedBackground = new ThreadLocal<NinePatch>();
		/**
		 * Being ThreadLocal, every thread that runs this filter decodes and keeps its own copy of
		 * each nine-patch on first use.
		 */
		protected static ThreadLocal<NinePatch> cachedMask = new ThreadLocal<NinePatch>();
		
		protected int sizeInDip = 0;
		
		public StreamGameIconFilter(int sizeInDip) {
			this.sizeInDip = sizeInDip;
		}
		
		protected NinePatch getMaskNinePatch(Context context) {
			// Lazily decodes the mask drawable and wraps it with its nine-patch chunk so it can be
			// stretched to any target rectangle; later calls on the same thread reuse it.
			if (StreamGameIconFilter.cachedMask.get() == null) {
				Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feed_game_mask);
				StreamGameIconFilter.cachedMask.set(new NinePatch(maskBitmap, maskBitmap.getNinePatchChunk(), null));
			}
			return StreamGameIconFilter.cachedMask.get();
		}
		
		protected NinePatch getBackgroundNinePatch(Context context) {
			if (StreamGameIconFilter.cachedBackground.get() == null) {
				Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feed_game);
				
				// Get a ninepatch from the background image
				StreamGameIconFilter.cachedBackground.set(new NinePatch(backgroundBitmap, backgroundBitmap.getNinePatchChunk(), null));
			}
			return StreamGameIconFilter.cachedBackground.get();
		}


		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap result = null;
			if (source != null) {
				
				// Converts the dip size to whole pixels by truncation: 48 dip at density 1.5 gives
				// 72.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDip, context.getResources().getDisplayMetrics());
				// The mask is drawn into a rectangle inset by 1 pixel on the left and right and 3
				// at the bottom; for size 60 that is (1, 0, 59, 57).
				int white_size_width = size - 2;
				int white_size_height = size - 3;
		
				// Create a mutable bitmap
				result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		
				Canvas c = new Canvas(result);
				Paint p = new Paint();
				
				// Clear the canvas to a transparent background
				c.drawARGB(0, 0, 0, 0);
				
				// Draw the solid white area of the mask
				this.getMaskNinePatch(context).draw(c, new Rect(1, 0, 1+white_size_width, 0+white_size_height), p);
				
				// Now, draw the pixels from the source bitmap inside the mask
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				// Filtering smooths the source as it is scaled to fill the whole square, and
				// SRC_IN keeps its pixels only where the mask was just painted, so the mask's
				// shape cuts the image.
				p.setFilterBitmap(true);
				if (source != null)
					c.drawBitmap(source, null, new Rect(0, 0, size, size), p);
				
				// Draw the background nine-patch around the image
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
				// DST_ATOP takes the background's shape for the result: where the background is
				// opaque the clipped image stays on top, and background pixels show through only
				// where no image was drawn, giving a frame around it.
				this.getBackgroundNinePatch(context).draw(c, new Rect(0, 0, size, size), p);
			
			}
			return result;
		}

		@Override
		public String getCacheKey() {
			return "StreamGameIconFilter-" + String.valueOf(this.sizeInDip);
		}
	}
	
	/* 
     *  This filter takes an image and resizes it to fit inside a mask
     */
	public static class PlayTabGameIconFilter extends SmartImage.SmartImageFilter {
		
		/**
		 * Static rather than per thread, so every instance on every thread shares one decoded copy
		 * of each nine-patch, filled on first use.
		 */
		protected static NinePatch cachedBackground = null;
		protected static NinePatch cachedMask = null;
		protected int sizeInDip = 0;
		
		/**
		 * The place where the filter will put its output. No need to create a new bitmap
		 * each time an image is loaded.
		 */
		protected Bitmap emptyBitmap;
		
		public PlayTabGameIconFilter(int sizeDp) {
			this.sizeInDip = sizeDp;
		}

		/**
		 * When a reuse bitmap is given, every call draws into and returns that same object, so
		 * each result is overwritten by the next call; it must be mutable for the Canvas, and
		 * drawing is clipped to its bounds.
		 */
		public PlayTabGameIconFilter(int sizeInDp, Bitmap reuseBitmap) {
			this.sizeInDip = sizeInDp;
			emptyBitmap = reuseBitmap;
		}
		
		protected NinePatch getMaskNinePatch(Context context) {
			if (PlayTabGameIconFilter.cachedMask == null) {
				Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feed_game_mask);
				PlayTabGameIconFilter.cachedMask = new NinePatch(maskBitmap, maskBitmap.getNinePatchChunk(), null);
			}
			return PlayTabGameIconFilter.cachedMask;
		}
		
		protected NinePatch getBackgroundNinePatch(Context context) {
			if (PlayTabGameIconFilter.cachedBackground == null) {
				Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_game_mask);
				
				// Get a ninepatch from the background image
				PlayTabGameIconFilter.cachedBackground = new NinePatch(backgroundBitmap, backgroundBitmap.getNinePatchChunk(), null);
			}
			return PlayTabGameIconFilter.cachedBackground;
		}


		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap result = null;
			if (source != null) {
				
				// Pixel size of the square output, from the dip size and the context's display
				// metrics, truncated to an int.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sizeInDip, context.getResources().getDisplayMetrics());
				
				// Different screen densities use separate pixel offsets for the mask area.
				DisplayMetrics metrics = new DisplayMetrics();
				((HeyzapActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The metrics above come from casting the context to HeyzapActivity, so any other
				// Context makes filter throw ClassCastException; the offsets chosen below shrink
				// the mask area for the detected density.
				int pixelOffsetWidth = 0;
				int pixelOffsetHeight = 0;
				switch (metrics.densityDpi) {
					case DisplayMetrics.DENSITY_HIGH:
						pixelOffsetWidth = 1;
						pixelOffsetHeight = 3;
						break;
					case DisplayMetrics.DENSITY_LOW:
						pixelOffsetWidth = 1;
						pixelOffsetHeight = 3;
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
						pixelOffsetWidth = 1;
						pixelOffsetHeight = 3;
						break;
					case DisplayMetrics.DENSITY_XHIGH:
						pixelOffsetWidth = 5;
						pixelOffsetHeight = 6;
						break;
					// Densities not listed keep both offsets at 0, so the mask area spans the full
					// size.
					default:
						break;
				}
				
				
				// The offsets pass through Utils.getScaledSize before being subtracted from the
				// pixel size to give the mask's drawing area.
				int destinationWidth = size - Utils.getScaledSize(pixelOffsetWidth);
				int destinationHeight = size - Utils.getScaledSize(pixelOffsetHeight);
				// Create a mutable bitmap
				if (emptyBitmap == null) {
					result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				} else {
					result = emptyBitmap;
				}
				
		
				// Clearing with CLEAR mode wipes every pixel, which matters when a reused bitmap
				// still holds the previous icon; a fresh bitmap is already transparent.
				Canvas c = new Canvas(result);
				Paint p = new Paint();
				
				// Clear the canvas to a transparent background
				c.drawColor(0, PorterDuff.Mode.CLEAR);
				
				// Draw the solid white area of the mask
				PlayTabGameIconFilter.this.getMaskNinePatch(context).draw(c, new Rect(1,0,2+destinationWidth,destinationHeight), p);
				
				// Now, draw the pixels from the source bitmap inside the mask
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				// As in the stream icon filter, SRC_IN keeps the scaled source only inside the
				// mask just drawn, and filtering smooths the scaling.
				p.setFilterBitmap(true);
				if (source != null)
					c.drawBitmap(source, null, new Rect(0, 0, size, size), p);
				
				// Draw the background nine-patch around the image
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
				// DST_ATOP gives the result the background's outline, keeping the clipped icon
				// over it and filling the rest with background.
				PlayTabGameIconFilter.this.getBackgroundNinePatch(context).draw(c, new Rect(0, 0, size, size), p);
			
			}
			return result;
		}

		@Override
		public String getCacheKey() {
			return "PlayTabGameIconFilter-"+String.valueOf(this.sizeInDip);
		}
	}
	
	
	
	/*
	 * This filter draws the bitmap into the area of the mask left free by the offsets,
	 * then draws the mask on top of it
	 */
	public static class Mask extends SmartImage.SmartImageFilter {
		protected Bitmap mask;
		/**
		 * Defaults leave a 3-pixel band at the top and nothing on the other sides.
		 */
		protected int offsetLeft = 0, offsetTop = 3, offsetBottom = 0, offsetRight = 0;
		
		public Mask(Bitmap mask) {
			this.mask = mask;
		}
		
		public Mask(Bitmap mask, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom) {
			this.mask = mask;
			this.offsetLeft = offsetLeft;
			this.offsetTop = offsetTop;
			this.offsetRight = offsetRight;
			this.offsetBottom = offsetBottom;
		}
		
		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap result = null;
			if (source != null) {
				
				// Create a mutable bitmap
				result = Bitmap.createBitmap(this.mask.getWidth(), this.mask.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(result);
				
				// The left and top offsets are subtracted twice, so the image area is centered on
				// those axes before the extra right or bottom inset: a 100x100 mask with the
				// defaults gives a 100x94 area drawn at (0, 3) to (100, 97).
				int width = this.mask.getWidth() - (this.offsetLeft*2 + this.offsetRight);
				int height = this.mask.getHeight() - (this.offsetTop*2 + this.offsetBottom);
		
				// Order matters: the source is scaled into the inner area first, then the mask is
				// drawn over it in the default source-over mode, so the mask's opaque parts cover
				// the image and its transparent parts let it show.
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setFilterBitmap(true);
		
				// Draw the original image scaled into the offset area
				c.drawBitmap(source, null, new Rect(this.offsetLeft, this.offsetTop, this.offsetLeft+width, this.offsetTop+height), p);
				
				// Apply the mask on top
				c.drawBitmap(this.mask, 0, 0, p);
			
			}
			return result;
		}

		/**
		 * Names the mask by its pixels, so a mask decoded again from the same picture gives the
		 * same key, and the offsets.
		 */
		@Override
		public String getCacheKey() {
			// Reading every mask pixel costs time and memory in proportion to its area on each
			// call, for example 2500 ints for a 50x50 mask.
			int[] pixels = new int[this.mask.getWidth() * this.mask.getHeight()];
			this.mask.getPixels(pixels, 0, this.mask.getWidth(), 0, 0, this.mask.getWidth(), this.mask.getHeight());
			return "Mask-" + Arrays.hashCode(pixels) + "-" + this.offsetLeft + "," + this.offsetTop + "," + this.offsetRight + "," + this.offsetBottom;
		}
	}


	/*
	 * This filter draws the avatar frame nine-patch, then scales the bitmap
	 * to 90% of the inner area and centers it on the frame
	 */
	public static class StreamUserIconFilter extends SmartImage.SmartImageFilter {
		/**
		 * One decoded avatar frame shared by all instances and threads, decoded on first use.
		 */
		protected static NinePatch cachedMask = null;
		
		protected int sizeInDip = 0;
		
		public StreamUserIconFilter(int sizeInDip) {
			this.sizeInDip = sizeInDip;
		}
		
		protected NinePatch getMaskNinePatch(Context context) {
			if (StreamUserIconFilter.cachedMask == null) {
				Bitmap maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feed_avatar);
				StreamUserIconFilter.cachedMask = new NinePatch(maskBitmap, maskBitmap.getNinePatchChunk(), null);
			}
			return StreamUserIconFilter.cachedMask;
		}

		@Override
		protected Bitmap filter(Bitmap source, Context context) {
			Bitmap result = null;
			if (source != null) {
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.sizeInDip, context.getResources().getDisplayMetrics());
				// The inner area is 4 pixels smaller than the frame, and the avatar takes 90% of
				// it, truncated: for size 60 the inner area is 56 and the avatar 50 (50.4 rounded
				// down).
				int white_size_width = size - 4;
				int white_size_height = size - 4;

				int avatarWidth = (int) (white_size_width*0.9f);
				int avatarHeight = (int) (white_size_height*0.9f);

				// Create a mutable bitmap
				result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(result);
		
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setXfermode(null);
				p.setFilterBitmap(true);
		
				// The frame is stretched over the whole square first, so the avatar drawn next
				// lies on top of it.
				StreamUserIconFilter.this.getMaskNinePatch(context).draw(c, new Rect(0, 0, size, size), p);
				
				Bitmap avatarScaled = Bitmap.createScaledBitmap(source, avatarWidth, avatarHeight, true);
				if (avatarScaled != null) {
					// Centers the avatar and lifts it by one pixel: with size 60 and avatar 50,
					// top is 4 and left is 5, giving the rectangle (5, 4) to (55, 54).
					int top = (size-avatarHeight)/2-1;
					int left = (size-avatarWidth)/2;
					c.drawBitmap(avatarScaled, null, new Rect(left, top, left+avatarWidth, top+avatarHeight), p);
				}
			
			}
			return result;
		}

		@Override
		public String getCacheKey() {
			return "StreamUserIconFilter-"+String.valueOf(this.sizeInDip);
		}
	}


	/**
	 * Builds a rounded-corner user icon inside a slightly larger frame, with an optional overlay
	 * drawable on top.
	 */
	public static class GroupedStreamUserIconFilter extends SmartImage.SmartImageFilter {
		protected static NinePatch cachedMask = null;
		
		protected float borderRadiusDp = 5;
		
		/**
		 * Scales the image to a square, rounds its corners with a DST_IN mask, and adds the
		 * overlay only when includeFrameAnimation is true; a null image yields null.
		 */
		protected Bitmap filter(Bitmap image, boolean includeFrameAnimation, Context context) {
			Bitmap result = null;
			if (image == null) {
				result = null;
			} else {
				// The image square and the output differ by the difference between the scaled
				// sizes of 37 and 36, leaving a strip on the right and bottom for the overlay.
				int size = Utils.getScaledSize(36);
				int frameSize = Utils.getScaledSize(37);
				
				Bitmap scaledImage = Bitmap.createScaledBitmap(image, size, size, true);
				
				
				// Create mutable bitmap for rounding corners
				Bitmap rounder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas (rounder);
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setColor(Color.RED);
				int activeBorderRadius = Utils.getScaledSize(borderRadiusDp);
				canvas.drawRoundRect(new RectF(0, 0, size, size), activeBorderRadius, activeBorderRadius, xferPaint);
				// The round rectangle is drawn first in plain mode; switching to DST_IN afterwards
				// means the later draw of this mask keeps the image only where the mask is opaque,
				// cutting the corners.
				xferPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
				
				Bitmap noBottomFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.grouped_user_icon_overlay);
				
				// Start drawing the frame
				result = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas (result);
				// The image goes down first at the origin, then the mask trims it; reversing these
				// draws would leave the corners uncut.
				c.drawBitmap(scaledImage, 0, 0, null);
				c.drawBitmap(rounder, 0, 0, xferPaint);
				// The overlay is decoded on every call, even when this flag leaves it undrawn.
				if (includeFrameAnimation) {
					c.drawBitmap(noBottomFrame, 0, 0, null);
				}
			}
			return result;
		}

		@Override
		protected Bitmap filter(Bitmap image, Context context) {
  		    // The cache path always includes the overlay, which is why the cache key does not need
  		    // to encode the flag.
  		    return this.filter(image, true, context);
		}
		
		public static Bitmap getPlaceholder(Context context, int bgColor) {
			return getPlaceholder(context, bgColor, true);
		}
		
		public static Bitmap getPlaceholder(Context context, int bgColor, boolean includeFrameAnimation) {
			// A 1x1 bitmap of the color is stretched to the full size, giving a flat-colored icon
			// in the same shape as a real one.
			Bitmap b = Utils.getSolidColorBitmap(bgColor, 1, 1);
			GroupedStreamUserIconFilter fakeFilter = new GroupedStreamUserIconFilter();
			return fakeFilter.filter(b, includeFrameAnimation, context);
		}
		
		public String getCacheKey() {
			return "1GroupedStreamUserIconFilter-" + String.valueOf(borderRadiusDp);
		}
	}
	
	/**
	 * Produces a circular avatar seated in a beveled frame drawable, with the frame's inner area
	 * punched out to fit the circle.
	 */
	public static class GroupedStreamUserIconRoundBigFilter extends SmartImage.SmartImageFilter {
		
		@Override
		protected Bitmap filter(Bitmap image, Context context) {
			Bitmap result = null;
			if (image == null) {
				result = null;
			} else {
				// Only a density of exactly 1.5 picks the alternate half-pixel paddings below.
				boolean idpi = HeyzapApplication.getContext().getResources().getDisplayMetrics().density == 1.5f;
				
				int size = Utils.getScaledSize(70);
				int frameSize = Utils.getScaledSize(80);
				int paddingLeft = Utils.getScaledSize(idpi ? 5.5f : 5);
				int paddingTop = Utils.getScaledSize(idpi ? 5f : 4.5f);

				Bitmap scaledImage = Bitmap.createScaledBitmap(image, size, size, true);
				
				// Create mutable bitmap for rounding corners
				Bitmap roundingMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(roundingMask);
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setColor(Color.RED);
				// Center and radius use integer division, so an odd size places the circle half a
				// pixel up and left of true center.
				canvas.drawCircle(size / 2, size / 2, size / 2, xferPaint);
				xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				
				Bitmap maskedImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(maskedImage);
				c.drawBitmap(scaledImage, 0, 0, null);
				c.drawBitmap(roundingMask, 0, 0, xferPaint);
				
				Bitmap beveledFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.grouped_user_icon_round_big);
				// Copies the decoded frame into a mutable ARGB_8888 bitmap, because the Canvas
				// below has to draw into it.
				beveledFrame = beveledFrame.copy(Bitmap.Config.ARGB_8888, true);
				
				// Cut off the part of the corner frame that should border the image
				c = new Canvas (beveledFrame);
				xferPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_OUT));
				// DST_OUT erases the frame wherever the circle lands, at the same padding where
				// the image goes next, so the picture shows through a hole instead of under the
				// frame.
				c.drawBitmap(roundingMask, paddingLeft, paddingTop, xferPaint);
				
				// Start drawing the frame
				result = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
				c = new Canvas (result);
				
				// The circular image is placed first and the punched frame on top, so the frame's
				// bevel overlaps the image edge.
				c.drawBitmap(maskedImage, paddingLeft, paddingTop, null);
				c.drawBitmap(beveledFrame, 0, 0, null);
			}
			return result;
		}
		
		/**
		 * Runs the filter on a 1x1 solid-color bitmap, which becomes a flat circle of that color
		 * inside the frame.
		 */
		public static Bitmap getPlaceholder(Context context, int bgColor) {
			Bitmap b = Utils.getSolidColorBitmap(bgColor, 1, 1);
			GroupedStreamUserIconRoundBigFilter fakeFilter = new GroupedStreamUserIconRoundBigFilter();
			return fakeFilter.filter(b, context);
		}
		
		public String getCacheKey() {
			return "GroupedStreamUserIconRoundBigFilter";
		}
	}
	
	/**
	 * Smaller variant of the round big filter: same circular mask, frame punch-out and compositing
	 * order, with smaller sizes and its own frame drawable.
	 */
	public static class GroupedStreamUserIconRoundSmallFilter extends SmartImage.SmartImageFilter {
		
		@Override
		protected Bitmap filter(Bitmap image, Context context) {
			Bitmap result = null;
			if (image == null) {
				result = null;
			} else {
				boolean idpi = HeyzapApplication.getContext().getResources().getDisplayMetrics().density == 1.5f;

				int size = Utils.getScaledSize(33);
				int frameSize = Utils.getScaledSize(41);
				int paddingLeft = Utils.getScaledSize(4);
				// As in the big variant, only a density of exactly 1.5 uses the taller top
				// padding; the left padding is the same for every density.
				int paddingTop = Utils.getScaledSize(idpi ? 4.5f : 3.5f);

				Bitmap scaledImage = Bitmap.createScaledBitmap(image, size, size, true);
				
				// Create mutable bitmap for rounding corners
				Bitmap roundingMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(roundingMask);
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setColor(Color.RED);
				canvas.drawCircle(size / 2, size / 2, size / 2, xferPaint);
				xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				
				Bitmap maskedImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(maskedImage);
				c.drawBitmap(scaledImage, 0, 0, null);
				c.drawBitmap(roundingMask, 0, 0, xferPaint);
				
				Bitmap beveledFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.grouped_user_icon_round_small);
				beveledFrame = beveledFrame.copy(Bitmap.Config.ARGB_8888, true);
				
				// Cut off the part of the corner frame that should border the image
				c = new Canvas (beveledFrame);
				xferPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_OUT));
				c.drawBitmap(roundingMask, paddingLeft, paddingTop, xferPaint);
				
				// Start drawing the frame
				result = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
				c = new Canvas (result);
				
				c.drawBitmap(maskedImage, paddingLeft, paddingTop, null);
				c.drawBitmap(beveledFrame, 0, 0, null);
			}
			return result;
		}
		
		public static Bitmap getPlaceholder(Context context, int bgColor) {
			Bitmap b = Utils.getSolidColorBitmap(bgColor, 1, 1);
			GroupedStreamUserIconRoundSmallFilter fakeFilter = new GroupedStreamUserIconRoundSmallFilter();
			return fakeFilter.filter(b, context);
		}
		
		public String getCacheKey() {
			return "11GroupedStreamUserIconRoundSmallFilter";
		}
	}

	/**
	 * Rounds a game icon's corners, places it at a margin inside a larger square and covers it
	 * with an overlay border.
	 */
	public static class GroupedStreamGameIconSmallFilter extends SmartImage.SmartImageFilter {
		protected static NinePatch cachedMask = null;
		
		protected float borderRadiusDp = 6;
		
		
		@Override
		protected Bitmap filter(Bitmap image, Context context) {
			Bitmap result = null;
			if (image == null) {
				result = null;
			} else {
				int size = Utils.getScaledSize(36);
				int frameSize = Utils.getScaledSize(46);
				int leftMargin = Utils.getScaledSize(5);
				// The margins place the icon inside the frame; the rounding mask is drawn at the
				// same offset so the clip lines up with the image.
				int topMargin = Utils.getScaledSize(3.5f);
				
				Bitmap scaledImage = Bitmap.createScaledBitmap(image, size, size, true);
				
				
				// Create mutable bitmap for rounding corners
				Bitmap rounder = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas (rounder);
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setColor(Color.RED);
				int activeBorderRadius = Utils.getScaledSize(borderRadiusDp);
				canvas.drawRoundRect(new RectF(0, 0, size, size), activeBorderRadius, activeBorderRadius, xferPaint);
				xferPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
				
				Bitmap frameBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.grouped_game_icon_overlay_small);
				
				// Start drawing the frame
				result = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas (result);
				c.drawBitmap(scaledImage, leftMargin, topMargin, null);
				// DST_IN with the rounded mask at the same margins cuts the icon's corners before
				// the border is drawn over everything.
				c.drawBitmap(rounder, leftMargin, topMargin, xferPaint);
				c.drawBitmap(frameBorder, 0, 0, null);
			}
			return result;
		}
		
		public static Bitmap getPlaceholder(Context context, int bgColor) {
			Bitmap b = Utils.getSolidColorBitmap(bgColor, 1, 1);
			GroupedStreamGameIconSmallFilter fakeFilter = new GroupedStreamGameIconSmallFilter();
			return fakeFilter.filter(b, context);
		}
		
		
		public String getCacheKey() {
			return "111GroupedStreamGameIconSmallFilter-" + String.valueOf(borderRadiusDp);
		}
	}
	
	/**
	 * Larger game icon variant: same rounding, margins and overlay steps as the small one, with a
	 * bigger image, frame and corner radius.
	 */
	public static class GroupedStreamGameIconFilter extends SmartImage.SmartImageFilter {
		protected static NinePatch cachedMask = null;
		
		protected float borderRadiusDp = 11;
		
		@Override
		protected Bitmap filter(Bitmap image, Context context) {
			Bitmap result = null;
			if (image == null) {
				result = null;
			} else {
				int imageSize = Utils.getScaledSize(62);
				int frameSize = Utils.getScaledSize(72);
				int leftMargin = Utils.getScaledSize(5);
				int topMargin = Utils.getScaledSize(4);
				
				Bitmap scaledImage = Bitmap.createScaledBitmap(image, imageSize, imageSize, true);
				
				
				// Create mutable bitmap for rounding corners
				Bitmap rounder = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas (rounder);
				Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				xferPaint.setColor(Color.RED);
				// The radius goes through the same scaling as the sizes, so the rounding stays in
				// proportion to the icon across densities.
				int activeBorderRadius = Utils.getScaledSize(borderRadiusDp);
				canvas.drawRoundRect(new RectF(0, 0, imageSize, imageSize), activeBorderRadius, activeBorderRadius, xferPaint);
				xferPaint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
				
				Bitmap frameBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.grouped_game_icon_overlay);
				
				// Start drawing the frame
				result = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas (result);
				c.drawBitmap(scaledImage, leftMargin, topMargin, null);
				c.drawBitmap(rounder, leftMargin, topMargin, xferPaint);
				c.drawBitmap(frameBorder, 0, 0, null);
			}
			return result;
		}
		
		/**
		 * Runs the filter on a 1x1 solid-color bitmap, giving a flat rounded square of that color
		 * inside the game icon border.
		 */
		public static Bitmap getPlaceholder(Context context, int bgColor) {
			Bitmap b = Utils.getSolidColorBitmap(bgColor, 1, 1);
			GroupedStreamGameIconFilter fakeFilter = new GroupedStreamGameIconFilter();
			return fakeFilter.filter(b, context);
		}
		
		
		public String getCacheKey() {
			return "1GroupedStreamGameIconFilter-" + String.valueOf(borderRadiusDp);
		}
	}
}
