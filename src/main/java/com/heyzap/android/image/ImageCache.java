/*
 * Stores bitmaps in the AndroidCache byte store as PNG bytes and decodes them on read. Memory
 * caching, disk caching and expiry are set up in the constructor.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.heyzap.android.util.AndroidCache;

import java.io.ByteArrayOutputStream;

public class ImageCache extends AndroidCache{
	private LruCache memoryCache;
	public ImageCache(Context context, String identifier)
	{
		super(context);
		enableMemoryCache(.25f);
		enableDiskCache(identifier);
		setExpirationInMinutes(20160); // 2 weeks in minutes
	}
	public Bitmap getBitmap(String url){
		byte[] bits = super.get(url);
		// A miss returns null here instead of decoding.
		if(bits == null) return null;
		return BitmapFactory.decodeByteArray(bits, 0, bits.length);
	}
	
	public void put(String key, Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument does not change the pixels a later getBitmap
		// decodes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 13, bos);
		super.put(key, bos.toByteArray());
	}
}
