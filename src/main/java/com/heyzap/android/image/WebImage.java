/*
 * Loads an image from a URL as a Bitmap, checking a shared on-disk cache before downloading.
 * getBitmap builds a key from the URL plus the filter key and decodes a cached entry when one
 * exists. Otherwise it downloads with getImageData, decodes with decodeBitmap, applies the filters
 * and stores the result. The task is checked for cancellation after each slow step, and the cache
 * is created on first use and shared by every instance.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebImage extends SmartImage {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    private int maxHeight = 0;
    private int maxWidth = 0;
    protected String url;

    /**
     * Static and only created on the first getBitmap call, so removeFromCache and clearCache do
     * nothing until some image has been loaded.
     */
    private static ImageCache webImageCache;
    private static BitmapFactory.Options options;
    private boolean fromCache = false;

    protected int fallbackResource = 0;

    public WebImage() {

    }

    public WebImage(String url) {
        this.url = url;
    }

    public WebImage(String url, int maxWidth, int maxHeight) {
        this.url = url;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
    }

    @Override
    public Bitmap getBitmap(Context context, SmartImageTask task) {

        if (webImageCache == null) {
            webImageCache = new ImageCache(HeyzapApplication.getContext(), "web_image_cache");
        }

        Bitmap bitmap = null;

        if (url != null) {

            // Appending the filter key keeps filtered and unfiltered versions of the same URL in
            // separate entries.
            String cacheKey =  url + filterCacheKey();
            byte[] data = webImageCache.get(cacheKey);

            // Returning null at each cancellation check skips the remaining download, decode and
            // filter work.
            if (cancelled(task)) {
                return null;
            }

            if (data == null) {
                data = getImageData(url);

                if(cancelled(task)){
                    return null;
                }

                if (data != null) {
                    bitmap = decodeBitmap(data, decodeWidth, decodeHeight);

                    if(cancelled(task)){
                        return null;
                    }

                    bitmap = applyFilters(bitmap, context, true);

                    if (bitmap != null) {
                        // Cache the raw data only if there are no filters,
                        // otherwise cache the filtered bitmap itself
                        if (this.filters.size() == 0) {
                            webImageCache.put(cacheKey, data);
                        } else {
                            webImageCache.put(cacheKey, bitmap);
                        }
                    }

                    // createScaledBitmap stretches to exactly maxWidth by maxHeight without
                    // keeping the aspect ratio, and it runs after the cache write, so the cache
                    // keeps the unscaled image.
                    if (bitmap != null && maxWidth > 0 && maxHeight > 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
                    }
                }
            } else {
                // On a hit the limits only choose a subsampling factor, so the result can be
                // larger than maxWidth by maxHeight, unlike the exact scaling done after a
                // download.
                bitmap = decodeBitmap(data, maxWidth, maxHeight);
                // When we load from a cache, we will have
                // applied filters in DISK, so we need to
                // clear them here to avoid accidentally reapplying them
                markFiltersAsApplied();
                fromCache = true;
            }
        }

        return bitmap;
    }

    @Override
    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * This differs from the cache key used in getBitmap; removeFromCache needs the
     * url-plus-filter-key form to drop a stored entry.
     */
    @Override
    public String getImageKey() {
        return "WebImage_" + url;
    }

    /**
     * Any failure, such as a malformed URL, a timeout or a read error, is caught and turned into
     * null, which getBitmap treats as no image.
     */
    private byte[] getImageData(String url) {
        try {
            final String imageUrl = url;
            URL aURL = new URL(imageUrl);
            final URLConnection conn = aURL.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
      	 	final InputStream is = (InputStream) conn.getContent();
      	 	try{
      	 		final byte[] bytes = Utils.getByteArray(is);
      	 		return bytes;
      	 	}finally{
      	 		is.close();
      	 	}
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: a 1000x800 image with limits 300x400 gives heightRatio 1000/300 = 3 and widthRatio
     * 800/400 = 2, so inSampleSize is 3. An image smaller than its limit yields 0 through integer
     * division, and BitmapFactory treats that like 1.
     */
    private Bitmap decodeBitmap(byte[] imageData, int maxWidth, int maxHeight) {

        if (imageData == null) {
            return null;
        }

        BitmapFactory.Options options = getBitmapFactoryOptions();

        if(maxHeight > 0 || maxWidth > 0){

            // This first pass only fills outWidth and outHeight, so the ratio can be computed
            // without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            int heightRatio = 1;
            int widthRatio = 1;

            if(maxHeight > 0){
                heightRatio = options.outHeight / maxHeight;
            }
            if(maxWidth > 0){
                widthRatio = options.outWidth / maxWidth;
            }
            int scale = Math.max(heightRatio, widthRatio);

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }

    /**
     * A fresh Options on each call stops inJustDecodeBounds and inSampleSize from an earlier
     * decode from carrying into the next one.
     */
    private BitmapFactory.Options getBitmapFactoryOptions(){
        options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inDither = false;
        options.inInputShareable = true;
        return options;

    }

    public static void removeFromCache(String key) {
        if (webImageCache != null) {
            webImageCache.remove(key);
        }
    }

    public static void clearCache() {
        if (webImageCache != null) {
            webImageCache.clear();
        }
    }

}
