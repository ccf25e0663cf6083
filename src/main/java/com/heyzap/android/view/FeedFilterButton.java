/*
 * A styled Filter button that holds named sets of request parameters plus one optional active
 * filter name; filterizeParams merges the active set over a caller's parameters. The LinkedHashMap
 * keeps names in insertion order, so getFilterNames lists them in the order they were added.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.heyzap.android.R;
import com.heyzap.android.util.FontUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class FeedFilterButton extends Button {
  private static final float TEXT_SIZE = 9.0f;

  private LinkedHashMap<String, HashMap<String, String>> filterParams =
    new LinkedHashMap<String, HashMap<String, String>>();

  private String activeFilter = null;

  public FeedFilterButton(Context context) {
    super(context);
    init();
  }

  public FeedFilterButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FeedFilterButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setBackgroundResource(R.drawable.filter_button);
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    setTypeface(FontUtils.boldTypeface);
    setTextColor(Color.WHITE);
    setShadowLayer(0.01f, 0, -1, 0xff091a26);

    setText("Filter");
  }

  public void addFilter(String filterName, HashMap<String, String> filterPropertyMap) {
    // Re-adding a name replaces its map but keeps its original position in the order.
    filterParams.put(filterName, filterPropertyMap);
  }

  // may be null if none active
  public String getActiveFilter() {
    return activeFilter;
  }

  public void setActiveFilter(String filterName) {
    // The name is not checked against the registered filters; an unknown name makes
    // filterizeParams return its input unchanged.
    activeFilter = filterName;
  }

  public Set<String> getFilterNames() {
    return filterParams.keySet();
  }

  public HashMap<String, String> getFilterParams(String filterName) {
    return filterParams.get(filterName);
  }

  public HashMap<String, String> filterizeParams(HashMap<String, String> origParams) {
    // if no filter active, just return orig params as is
    if (activeFilter == null) {
      return origParams;
    }

    // otherwise, get properties for that filter and override them into new params
    HashMap<String, String> newParams = (HashMap<String, String>) origParams.clone();
    HashMap<String, String> filterParams = this.filterParams.get(activeFilter);

    if (filterParams != null) {
      for (String key : filterParams.keySet()) {
        newParams.put(key, filterParams.get(key));
      }

      return newParams;
    } else {
      return origParams;
    }
  }

}
