/*
 * Serves a fixed bitmap, run through the filters on each request. Every instance shares one
 * constant key, so views treat any two as the same image.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public class FakeImage extends SmartImage {
	Bitmap image = null;
	public FakeImage(Bitmap image){
		this.image = image;
	}
	
	@Override
	public Bitmap getBitmap(Context context, SmartImageTask task) {
		return applyFilters(this.image, context, true);
	}
	
	@Override
	public boolean isFromCache() {
		return false;
	}
	@Override
	public String getImageKey() {
		return "12345";
	}
	
}
