/*
 * Base for loadable images: subclasses supply a bitmap and a cache key, and this class keeps an
 * ordered filter list. The list can be applied, turned into a key suffix or marked as done. Each
 * filter's applied flag lets a subclass filter eagerly with force set, so the later unforced pass
 * in SmartImageTask skips those filters.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;

public abstract class SmartImage {
	public int decodeHeight;
	public int decodeWidth;
	
	public boolean cancelled(SmartImageTask task){
		return task != null && task.cancelled;
	}
	protected List<SmartImageFilter> filters = new LinkedList<SmartImageFilter>();
	public synchronized void addFilter(SmartImageFilter filter){
		synchronized(this.filters){
			filters.add(filter);
		}
	}
	public synchronized String filterCacheKey() {
		StringBuilder returnValue = new StringBuilder();
		synchronized(this.filters){
			for(SmartImageFilter filter : filters){
				returnValue.append(filter.getCacheKey());
			}
		}
		return returnValue.toString();
	}
	public synchronized Bitmap applyFilters(Bitmap image, Context context, Boolean force) {
		synchronized(this.filters){
			for(SmartImageFilter filter : filters ) {
				// Once a filter returns null, the rest are skipped and null is returned.
				if(image != null){
					image = filter.applyFilter(image, context, force);
				}
			}
		}
		return image;
	}
	
	public void markFiltersAsApplied() {
		synchronized(this.filters) {
			for(SmartImageFilter filter : filters) {
				filter.setApplied(true);
			}
		}
	}
	

	public void setDecodeDimensions(int width, int height) {
		this.decodeWidth = width;
		this.decodeHeight = height;
	}
	public abstract Bitmap getBitmap(Context context, SmartImageTask task);
	public abstract boolean isFromCache();
	public abstract String getImageKey();
	
	public static abstract class SmartImageFilter {
		protected boolean applied = false;
		protected abstract Bitmap filter(Bitmap image, Context context);
		public Bitmap applyFilter(Bitmap image, Context context, Boolean force) {
			// Without force, a filter runs at most once per instance. With force, it runs again on
			// whatever bitmap it is given.
			if(!this.applied || force) {
				this.applied = true;
				image = filter(image, context);
			}
			return image;
		}
		public abstract String getCacheKey();
		public void setApplied(boolean applied) {
			this.applied = applied;
		}
	}
	
}
