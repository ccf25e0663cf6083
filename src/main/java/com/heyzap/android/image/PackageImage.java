/*
 * Loads an installed app's icon by package name, filters it and stores the result in one cache
 * shared by every instance. The key includes the filter keys, so a cache hit is already filtered
 * and its filters are only marked as applied.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.heyzap.android.HeyzapApplication;

public class PackageImage extends SmartImage {
	private String packageName;
	private static Bitmap iconMask;
	private static ImageCache packageImageCache = null;
	
	public PackageImage(String packageName){
		this.packageName = packageName;
	}
	
	
	@Override
	public Bitmap getBitmap(Context context, SmartImageTask task) {
		if(packageImageCache == null) {
			packageImageCache = new ImageCache(context, "package_image_cache");
		}
		
		Bitmap bitmap = packageImageCache.getBitmap(getImageKey());
		if(bitmap == null) {
			try {
				// If the icon is not a BitmapDrawable or the package is missing, bitmap stays
				// null. applyFilters passes null through, nothing is cached, and the next call
				// tries again.
				bitmap = ((BitmapDrawable) HeyzapApplication.getSafePackageManager().getApplicationIcon(packageName)).getBitmap();
			} catch (ClassCastException e) {
			} catch (PackageManager.NameNotFoundException e) {
			}
			bitmap = applyFilters(bitmap, context, true);
			if(bitmap != null) {
				packageImageCache.put(getImageKey(), bitmap);
			}
		} else {
			markFiltersAsApplied();
		}
		
		return bitmap;
	}

	@Override
	public String getImageKey() {
		return "PackageImage_" + packageName + filterCacheKey();
	}

	@Override
	public boolean isFromCache() {
		return false;
	}
}
