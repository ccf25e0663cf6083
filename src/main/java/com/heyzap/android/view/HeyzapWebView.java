/*
 * WebView subclass that swallows NullPointerExceptions from the base focus-change handler and
 * remembers whether destroy has run, so callers can check isDestroyed before using the view again.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// WebView that ignores NullPointerExceptions thrown on window focus changes
public class HeyzapWebView extends WebView {
	private boolean isDestroyed = false;
    public HeyzapWebView(Context context) {
        super(context);
    }
    public HeyzapWebView(Context context, AttributeSet attrs ) {
        super(context, attrs );
    }
    public HeyzapWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch ( NullPointerException e ) {
            //do nothing
        }
    }
    
    @Override
    public void destroy () {
    	// Set before the base destroy, so it reads true even if that call throws.
    	this.isDestroyed = true;
    	super.destroy();
    }
    
    public boolean isDestroyed () {
    	return this.isDestroyed;
    }
}
