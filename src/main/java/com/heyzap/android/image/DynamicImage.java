/*
 * Builds an image-server URL from key:value options and hands loading to WebImage. getBitmap
 * rebuilds url from the current options before calling the parent, so options added after
 * construction still reach the request. The two-argument constructor stores its two options first
 * and only then sets the cached-type flag. That flag picks the cache path and turns later
 * addOption calls into a log message.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.heyzap.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DynamicImage extends WebImage {

    private String dynamicPath = "imgsrv";
    private String cachePath = "imgcache";

    private String domain = "images.example";

	private Boolean cachedTypeImage = false;

    private HashMap<String,String> options;

    public DynamicImage(String imageId) {
    	this.options = new HashMap<String,String>();
        this.addOption("img", imageId);
        url = this.urlFromOptions();
    }

	public DynamicImage(String imageId, String type) {
		this.options = new HashMap<String, String>();
		this.addOption("type", type);
		this.addOption("img", imageId);
		this.cachedTypeImage = true;
	}

	public void addOption(String key, String value) {
		if (cachedTypeImage) {
			Logger.log("Can't add options to cached images");
			return;
		}

        options.put(key, value);
    }

    /**
     * Each option becomes a key:value segment, and the segments are joined by dashes after the
     * path. For example, type t and img 42 give type:t-img:42, but HashMap order is not defined,
     * so the segments may come out in either order.
     */
    public String urlFromOptions() {
        String url = String.format("http://%s/%s/", domain, cachedTypeImage ? cachePath : dynamicPath);

        String arg = "";
        ArrayList<String> optionArgsList = new ArrayList<String>();
        int i = 0;
        for (Map.Entry<String, String> entry : options.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            arg = String.format("%s:%s", key, value);
            url += (i > 0 ? "-" : "") + arg;
            i++;
        }

        return url;
    }

    @Override
    public Bitmap getBitmap(Context context, SmartImageTask imageTask) {
        url = urlFromOptions();
        return super.getBitmap(context, imageTask);
    }
}
