/*
 * Forwards getBitmap, getImageKey and isFromCache to the SmartImage given at construction, so the
 * wrapper loads, keys and reports caching exactly as that image does.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public class WrappedSmartImage extends SmartImage {

    private final SmartImage wrapped;

    public WrappedSmartImage(SmartImage obj){
        this.wrapped = obj;
    }

    @Override
    public Bitmap getBitmap(Context context, SmartImageTask task) {
        return wrapped.getBitmap(context, task);
    }

    @Override
    public String getImageKey() {
        return wrapped.getImageKey();
    }

    @Override
    public boolean isFromCache() {
        return wrapped.isFromCache();
    }
}
