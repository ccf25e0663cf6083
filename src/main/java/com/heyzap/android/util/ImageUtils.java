/*
 * Bitmap helpers for profile images. They pick an image from the media store and decode it at
 * reduced size with rotation applied. They cover-crop images to fixed thumbnails, mask corners to
 * rounded shapes, shrink to a maximum side, and encode bitmaps as Base64 JPEG text.
 * makeRoundedCornerThumbnail chains makeThumbnail into getRoundedCornerBitmap.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.heyzap.android.HeyzapApplication;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
	
    /**
     * Longest side, in pixels, that getFromIntent divides into when choosing the decode sample
     * size.
     */
    public static final int PROFILE_IMAGE_SIZE = 480;

    /**
     * Scales the image to cover mw by mh while keeping its aspect ratio, then centre-crops the
     * overflow; e.g. 200x100 into 50x50 gives ratios 2 and 4, so sw is true, the image scales to
     * 100x50 and is cropped 50x50 from x=25.
     */
    public static Bitmap makeThumbnail(Bitmap in, double mw, double mh) {
		if (in == null) {
			return null;
		}
		
		int iw = in.getWidth();
		int ih = in.getHeight();
		
		// Whichever ratio is larger says which side overflows once the other side fits; equal
		// ratios leave both flags false and scale straight to mw by mh.
		boolean cw = ih/mh > iw/mw; // crop width
		boolean sw = ih/mh < iw/mw; // stretch width
		
		int ow; // output width
		int oh; // output height
		
		if (sw) {
			ow = (int) (iw * (mh / ih));
		} else {
			ow = (int) (mw);
		}
		
		if (cw) {
			oh = (int) (ih * (mw / iw));
		} else {
			oh = (int) (mh);
		}
		
		Bitmap out = Bitmap.createScaledBitmap(in, ow, oh, false);
		
		int ox = 0; // x offset
		int oy = 0; // y offset
		
		if (sw) {
			ox = (int) ((ow - mw) / 2);
		}
		
		if (cw) {
			oy = (int) ((oh - mh) / 2);
		}
		
		out =  Bitmap.createBitmap(out, ox, oy, (int) mw, (int) mh);
		
		return out;	
	}
	/**
	 * Corner radius is applied equally to all four corners, and the density comes from the
	 * application context.
	 */
	public static Bitmap makeRoundedCornerThumbnail(Bitmap in, int width, int height, float radius) {
		if (in == null) {
			return null;
		}
		Bitmap out = makeThumbnail(in, (double) width, (double) height);
		return getRoundedCornerBitmap(HeyzapApplication.getContext(), out, radius, radius, radius, radius, width, height);
	}

	/**
	 * Builds a white mask from four corner circles and four half-canvas rectangles, then paints
	 * the scaled input only where the mask is white, leaving corners transparent. Sizes and radii
	 * are in dp multiplied by display density, e.g. 50 dp at density 2 gives a 100 px output.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, float upperLeft, float upperRight, float lowerRight, float lowerLeft, int endWidth, int endHeight) {
		float densityMultiplier = context.getResources().getDisplayMetrics().density;        

		// scale incoming bitmap to appropriate px size given arguments and display dpi
		input = Bitmap.createScaledBitmap(input, Math.round(endWidth * densityMultiplier), Math.round(endHeight * densityMultiplier), true);

		// create a bitmap for the result
		Bitmap output = Bitmap.createBitmap(Math.round(endWidth * densityMultiplier), Math.round(endHeight * densityMultiplier), Config.ARGB_8888);

		// get a canvas to paint
		Canvas canvas = new Canvas(output);

		int w = canvas.getWidth();
		int h = canvas.getHeight();

		// Radii are converted to pixels so they match the canvas size computed above.
		upperLeft = upperLeft * densityMultiplier;
		upperRight = upperRight * densityMultiplier;
		lowerRight = lowerRight * densityMultiplier;
		lowerLeft = lowerLeft * densityMultiplier;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		// make the entire canvas transparent
		canvas.drawARGB(0, 0, 0, 0);

		// draw the white if appropriate
		canvas.drawCircle(upperLeft, upperLeft, upperLeft, paint); // upper left
		canvas.drawCircle(w - upperRight, upperRight, upperRight, paint); // upper right
		canvas.drawCircle(w - lowerRight, h - lowerRight, lowerRight, paint); // lower right            
		canvas.drawCircle(lowerLeft, h - lowerLeft, lowerLeft, paint); // lower left

		// fill in all the gaps between rounded corners to avoid transparent areas
		RectF rectT = new RectF(upperLeft, 0, w - upperRight, h / 2);
		// Each rectangle spans half the canvas inward from one edge between its corner circles, so
		// together they cover everything except the outer parts of the corners.
		RectF rectR = new RectF(w / 2, upperRight, w, h - lowerRight);
		RectF rectB = new RectF(lowerLeft, h / 2, w - lowerRight, h);
		RectF rectL = new RectF(0, upperLeft, w / 2, h - lowerLeft);
		canvas.drawRect(rectT, paint);
		canvas.drawRect(rectR, paint);
		canvas.drawRect(rectB, paint);
		canvas.drawRect(rectL, paint);

		// this effectively lets white through but not transparent; resample the source with this
		Rect rect = new Rect(0, 0, w, h);
		paint.setXfermode(new AvoidXfermode(Color.WHITE, 255, AvoidXfermode.Mode.TARGET));
		// Source and destination rects are both the full canvas, and the input was already scaled
		// to that size, so pixels map one to one.
		canvas.drawBitmap(input, rect, rect, paint);

		return output;
	}

	/**
	 * Shrinks so the longer side equals maxDimension while keeping aspect ratio; e.g. 800x400 with
	 * 200 gives sw true, so ow is 200 and oh is 400*200/800 = 100.
	 */
	public static Bitmap scaleImage(Bitmap in, int maxDimension) {
		if (in == null) {
			return null;
		}
		
		int iw = in.getWidth();
		int ih = in.getHeight();
		
		// Capping at the longer side means images are never enlarged; 100x50 with a limit of 480
		// stays 100x50.
		maxDimension = Math.min(maxDimension, Math.max(iw, ih));
		boolean cw = (double) ih/maxDimension > (double) iw/maxDimension; // crop width
		boolean sw = (double) ih/maxDimension < (double) iw/maxDimension; // stretch width
		
		int ow; // output width
		int oh; // output height
		
		if (cw) {
			ow = (int) (iw * ((double) maxDimension / ih));
		} else {
			ow = maxDimension;
		}
		
		if (sw) {
			oh = (int) (ih * ((double) maxDimension / iw));
		} else {
			oh = maxDimension;
		}
		
		Bitmap out = Bitmap.createScaledBitmap(in, ow, oh, false);
		return out;	
	}
	
	/**
	 * Resolves the picked image to a file path and orientation through the media store, decodes it
	 * downsampled, and rotates it upright; returns null when the query yields no cursor.
	 */
	public static Bitmap getFromIntent(Context context, Intent data) {
		// we want to get a square small version of the image
		Uri selectedImageData =  data.getData();
	
		String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
		
		Boolean useExif = true;
		// query for the exif-ed filepath
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(selectedImageData, filePathColumn, null, null, null);
		} catch (SQLiteException e) {
			// When the orientation column query fails, only the path is read and orientation stays
			// 0, so no rotation happens.
			useExif = false;
			String[] nfilePathColumn = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(selectedImageData, nfilePathColumn, null, null, null);
		}
		
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();

		// get image path and orientation
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		int orientation = 0;
		if (useExif) {
			columnIndex = cursor.getColumnIndex(filePathColumn[1]);
			orientation = cursor.getInt(columnIndex);
		}
		
		cursor.close();
		
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // This first pass reads only the dimensions, which are needed to choose the sample size
	    // before decoding pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    // Integer division, e.g. a 2000 px longest side gives 4 and decodes at a quarter size;
	    // below 960 px the result is 0 or 1, and both decode at full size.
	    options.inSampleSize = Math.max(options.outWidth, options.outHeight) / PROFILE_IMAGE_SIZE;
	    options.inJustDecodeBounds = false;
	
	    Bitmap selectedImage = BitmapFactory.decodeFile(filePath, options);
	    
	    if (orientation != 0) {
	    	// rotate
	        Matrix matrix = new Matrix();
	        // Orientation is in degrees, and createBitmap returns a new rotated bitmap with
	        // filtering.
	        matrix.postRotate(orientation);
	        selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true);
	    }
		
		return selectedImage;
	}
	
	public static String serialize(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		// Quality 60 JPEG, then Base64 with flag 0, the default encoding that inserts line breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytesOut);
		return Base64.encodeToString(bytesOut.toByteArray(), 0);
	}

}
