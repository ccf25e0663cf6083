/*
 * Extends ScrollView to read an optional fadingEdgeColor attribute from XML as a colour string. It
 * reports that colour from getSolidColor, the colour Android uses when drawing the fading edges.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.heyzap.android.R;
import com.heyzap.android.util.Logger;

public class ScrollView extends android.widget.ScrollView {
	/**
	 * Null when the attribute is absent, in which case getSolidColor falls back to the default.
	 */
	Integer fadingEdgeColor;
	
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(attrs);
	}
	
    public ScrollView(Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
        parseAttributes(attrs);
    }
    
    public void parseAttributes(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_heyzap_android_ScrollView, 0, 0);

        // index 0: fadingEdgeColor
        String fadingEdgeColorString = a.getString(0);
        Logger.log("found heyzap:fadingEdgeColor", fadingEdgeColorString);
        if(fadingEdgeColorString != null){
        	// Color.parseColor accepts strings such as "#FF0000" and throws
        	// IllegalArgumentException for text it cannot parse.
        	fadingEdgeColor = Color.parseColor(fadingEdgeColorString);
        }
    }
    
    @Override
    public int getSolidColor() {
		return (fadingEdgeColor != null) ? fadingEdgeColor : super.getSolidColor();
    }
}
