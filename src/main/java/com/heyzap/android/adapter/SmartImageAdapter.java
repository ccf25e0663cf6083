/*
 * Creates one SmartImageView for each URL up front, sized to an optional height given in dp.
 * getView returns these stored views by position, so each position always shows the same view
 * instance.
 */
package com.heyzap.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;

import java.util.ArrayList;
import java.util.Iterator;

public class SmartImageAdapter extends BaseAdapter 
{
	private ArrayList<SmartImageView> images = new ArrayList<SmartImageView>();
	
    public SmartImageAdapter(Context c, final ArrayList<String> urls, int scaledHeightDP) 
    {
    	Iterator<String> itr = urls.iterator();
    	float density = c.getResources().getDisplayMetrics().density;
    	// A requested height of 100dp at density 1.5 gives 150px; if scaledHeightDP is zero or
    	// less, -1 goes to both the image and the layout params.
    	int scaledHeight = -1;
    	if (scaledHeightDP > 0) {
            scaledHeight = (int) (scaledHeightDP * density);
        }
        while (itr.hasNext()) 
        {
        	/*TODO: Why doesn't LayoutParams know how to use dp by default?*/
			WebImage wi = new WebImage(itr.next(), -1, scaledHeight);
            SmartImageView imageView = new SmartImageView(c);
            // With a height, the width wraps content; without one, both width and height are -1,
            // which is MATCH_PARENT.
            Gallery.LayoutParams lp = new Gallery.LayoutParams(scaledHeightDP > 0 ? Gallery.LayoutParams.WRAP_CONTENT : -1, scaledHeight);
            imageView.setLayoutParams(lp);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImage(wi);
            images.add(imageView);
        }        
    }

    public int getCount() 
    {
        return images.size();
    }

    public Object getItem(int position) 
    {
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View thumbView, ViewGroup parent) 
    {        
        // Ignores thumbView and returns the prebuilt view; an out-of-range position throws.
        return images.get(position);
    }
}
