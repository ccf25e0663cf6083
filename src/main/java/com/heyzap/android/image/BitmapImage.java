/*
 * Wraps a bitmap already in memory as a SmartImage. Each instance gets its own random key and
 * never reports a cache hit, so views treat it as a fresh load.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapImage extends SmartImage {
	private Bitmap bitmap;
	private String key;

	public BitmapImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.key = String.format("bitmap_%f", Math.random());
	}

	@Override
	public Bitmap getBitmap(Context context, SmartImageTask task) {
		this.bitmap = applyFilters(this.bitmap, context, true);
		return bitmap;
	}

	@Override
	public String getImageKey() {
		return this.key;
	}

	@Override
	public boolean isFromCache() {
		return false;
	}
}
