package com.heyzap.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils{

  public static Map<String, Typeface> loadedTypefaces = new HashMap<String, Typeface>(); 
  public static Typeface defaultTypeface = Typeface.DEFAULT;
  public static Typeface boldTypeface = Typeface.DEFAULT_BOLD;
  
  /**
   * Each font is loaded once from assets/fonts/<name>.ttf and reused afterwards.
   */
  public static Typeface getTypeface(Context ctx, String name){
    Typeface tf =  loadedTypefaces.get(name);
    if(tf == null){
      tf = Typeface.createFromAsset(ctx.getAssets(), String.format("fonts/%s.ttf", name));
      loadedTypefaces.put(name, tf);
    }
    return tf;
  }
  
  public static void setTextViewTypefaces(ViewGroup container){
    setTextViewTypefaces(container, defaultTypeface, boldTypeface);
  }
  /**
   * Only text views whose typeface is the stock DEFAULT or DEFAULT_BOLD object are changed. A null
   * replacement leaves those views alone.
   */
  public static void setTextViewTypefaces(ViewGroup container, Typeface defaultTypeface, Typeface boldTypeface){
  
    // walk the view tree, replacing the stock default and bold typefaces
    for (int i = 0; i < container.getChildCount(); i++) {
      View v = container.getChildAt(i);

      if (v instanceof ViewGroup) {  
        setTextViewTypefaces((ViewGroup) v, defaultTypeface, boldTypeface);
      }
      if (v instanceof TextView) {
        TextView tv = (TextView) v;

        // Read once before any change, so one view is never changed by both checks.
        Typeface currentTypeface = tv.getTypeface();
        if(defaultTypeface != null && currentTypeface == Typeface.DEFAULT){ 
          tv.setTypeface(defaultTypeface);          
        }
        if(boldTypeface != null && currentTypeface == Typeface.DEFAULT_BOLD){ 
          tv.setTypeface(boldTypeface);          
        }
      }
    }
  }


}
