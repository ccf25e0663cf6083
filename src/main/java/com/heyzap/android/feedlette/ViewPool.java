/*
 * Keeps spare views in lists keyed by a type string. takeView hands back the oldest stored view of
 * that type, or null if there is none, and putView appends. getViewFromPool reaches a FeedView's
 * pool and returns null when the FeedView or its pool is null.
 */
package com.heyzap.android.feedlette;

import android.view.View;

import com.heyzap.android.view.FeedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewPool {
    private Map<String, ArrayList<View>> pool = new HashMap<String, ArrayList<View>>();

    public View takeView(String type) {
        ArrayList<View> list = pool.get(type);
        if (list == null || list.size() == 0) {
            return null;
        }
        // Removing index 0 makes each list first-in, first-out.
        return list.remove(0);
    }

    public void putView(String type, View view) {
        ArrayList<View> list = pool.get(type);
        if (list == null) {
            list = new ArrayList<View>();
            pool.put(type, list);
        }
        list.add(view);
    }
    
    public static View getViewFromPool(FeedView feedView, String type) {
        if (feedView != null && feedView.getViewPool() != null) {
            return feedView.getViewPool().takeView(type);
        }
        return null;
    }
}
