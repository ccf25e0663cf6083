/*
 * Builds a tabbed feed switcher: a horizontal radio row of toggle buttons sits above a stack of
 * feed views, and only the feed for the checked button is visible. The title string is the key
 * shared by all the maps: it links a button to its feed, its stored load parameters, an optional
 * endpoint and the filter last applied to it. Checking a button hides the current feed, shows the
 * matching one, and loads it unless it is already loaded under the same filter. An optional filter
 * button, created on the first addFilter call, opens a dialog whose choice reloads the current
 * feed with filtered parameters and shows a "Filtering By" strip. Source, click class, stream name
 * and text size are read when a toggle is added, so they must be set before addToggle;
 * setActiveFilter uses currentFeed, so a toggle must be checked first.
 */
package com.heyzap.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.FontUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FeedToggleView extends LinearLayout {
    /**
     * Sizes are in dp and are multiplied by the display density, then cast to int, wherever they
     * are used; at density 1.5, 35 becomes 52.5 and is truncated to 52 px.
     */
    private static final int TOGGLE_BUTTON_HEIGHT = 35;
    private static final int TOGGLE_ROW_HEIGHT = 47;
    private static final int TOGGLE_ROW_TOP_PADDING = 7;
    private static final int TOGGLE_ROW_SIDE_PADDING = 7;
    private static final int FILTER_BUTTON_WIDTH = 140;
    private static final int FILTER_LAYOUT_HEIGHT = 30;
    private Class<?> clickIntentClass;
    private String relativeUrl = null;
    private String streamObjectName;
    private RadioGroup buttonRow;
    private FeedFilterButton filterButton;
    /**
     * Each title maps to its button here, and titleHash holds the reverse mapping so the check
     * listener can find the title from the button it receives.
     */
    private HashMap<String, FeedToggleButton> buttonHash;
    private HashMap<FeedToggleButton, String> titleHash;
    /**
     * Maps a title to its feed; feedTitleHash is the reverse, used to find the current feed's
     * title when a filter changes.
     */
    private HashMap<String, IHeyzapFeed> feedHash;
    private HashMap<IHeyzapFeed, String> feedTitleHash;
    /**
     * Per-title endpoints; when a title has none, loads fall back to relativeUrl from setSource.
     */
    private HashMap<String,String> relativeUrls;
    /**
     * Base request parameters per title, before the filter button adds its own; a null entry makes
     * the check listener call the parameterless load().
     */
    private HashMap<String, HashMap<String,String>> loadParamsHash;
    /**
     * Filter name that was in effect when each title's feed was last loaded, compared later to
     * decide whether a reload is needed.
     */
    private HashMap<String, String> activeFilters;
    private IHeyzapFeed currentFeed;
    /**
     * Title of the most recently checked toggle; it is only written, on each check.
     */
    public String currentFeedTitle;
    public FeedToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public FeedToggleView(Context context) {
        super(context);
        init(context);
    }

    private LinearLayout row, filterByLayout;
    private TextView filterByTextView;
    /**
     * Null until setTextSize is called; toggles added before then keep the default button text
     * size.
     */
    private Float textSize;

    private String activeFilter;
    public void setActiveFilter(String filter){
        // Proceeds when the new filter is a different reference from, or unequal to, the current
        // one, so choosing the already-active filter again in the dialog does nothing.
        if(filter != activeFilter || !filter.equals(activeFilter)){
            activeFilter = filter;
            filterButton.setActiveFilter(filter);

            // The filter is recorded under the current feed's title so that switching away and
            // back does not trigger a second reload for the same filter.
            String title = feedTitleHash.get(currentFeed);
            activeFilters.put(title, filter);
            HashMap<String,String> loadParams = loadParamsHash.get(title);

            currentFeed.reset();
            // The feed is reset first so that the filtered results replace the old items instead
            // of being appended to them; the title's own endpoint takes precedence over the shared
            // one.
            currentFeed.load((relativeUrls.get(title)!=null?relativeUrls.get(title):relativeUrl),
                    new HeyzapRequestParams(filterButton.filterizeParams(loadParams)));
            currentFeed.setSelection(0);

            // Filters registered with null params, such as the one from addClearFilter, hide the
            // strip; any filter with params shows it with the filter's name.
            if (filterButton.getFilterParams(filter) != null){
                filterByTextView.setText("Filtering By: " + filter);
                filterByLayout.setVisibility(View.VISIBLE);
            } else {
                filterByLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates every map and builds two fixed children, the toggle row and the hidden filter strip;
     * feeds are appended later by addToggle, so they sit below both.
     */
    private void init(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;

        buttonHash = new HashMap<String,FeedToggleButton>();
        titleHash = new HashMap<FeedToggleButton,String>();
        feedHash = new HashMap<String,IHeyzapFeed>();
        feedTitleHash = new HashMap<IHeyzapFeed,String>();
        loadParamsHash = new HashMap<String, HashMap<String,String>>();
        activeFilters = new HashMap<String, String>();
        relativeUrls = new HashMap<String, String>();

        row = new LinearLayout(context);

        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding((int)(TOGGLE_ROW_SIDE_PADDING*scale), (int)(TOGGLE_ROW_TOP_PADDING*scale), (int)(TOGGLE_ROW_SIDE_PADDING*scale), 0);
        row.setBackgroundResource(R.drawable.subnav_bg);

        buttonRow = new RadioGroup(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 lets the radio group take all of the row's width left over
        // after the filter button, if one is added later.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT,1.0f);
        row.addView(buttonRow, params);
        addView(row, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

        filterByLayout = new LinearLayout(context);
        filterByLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterByLayout.setBackgroundResource(R.drawable.filter_bg_gray);
        filterByLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        filterByLayout.setPadding((int) (10*scale),0,(int) (10*scale),0);
        // Stays hidden until setActiveFilter picks a filter that has params.
        filterByLayout.setVisibility(View.GONE);
        filterByTextView = new TextView(context);
        filterByTextView.setTextColor(Color.WHITE);
        filterByTextView.setTypeface(FontUtils.boldTypeface);
        filterByTextView.setShadowLayer(.01f, 0,-1, 0xFF091A26);
        filterByLayout.addView(filterByTextView);

        // Tapping anywhere on the strip, including the close icon, clears the filter by calling
        // setActiveFilter with null.
        filterByLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setActiveFilter(null);
            }
        });

        ImageView closeButton = new ImageView(context);
        closeButton.setBackgroundResource(R.drawable.ic_close_gray);
        closeButton.setAdjustViewBounds(true);
        // A weighted empty spacer pushes the close icon to the right edge of the strip.
        filterByLayout.addView(new View(context), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f));
        filterByLayout.addView(closeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

        addView(filterByLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (FILTER_LAYOUT_HEIGHT*scale)));
    }

    public void setClickIntentClass(Class<?> clickIntentClass) {
        this.clickIntentClass = clickIntentClass;
    }

    public void setSource(String relativeUrl, String streamObjectName){
        this.relativeUrl = relativeUrl;
        this.streamObjectName = streamObjectName;
    }

    public void setStreamObjectName(String streamObjectName) {
        this.streamObjectName = streamObjectName;
    }
    /**
     * Registers a filter with no params and marks it active directly, without reloading, so it is
     * the initial selection.
     */
    public void addClearFilter(String name){
        activeFilter = name;
        addFilter(name, null);
    }
    /**
     * Convenience for a filter that adds a single request parameter.
     */
    public void addFilter(String name, String param, String val){
        HashMap<String,String> params = new HashMap<String, String>();
        params.put(param, val);
        addFilter(name, params);
    }
    /**
     * The filter button is added to the row only once, on the first call; later calls add entries
     * to the same button.
     */
    public void addFilter(String name, HashMap<String,String> params){
        if(filterButton == null){
            float scale = getContext().getResources().getDisplayMetrics().density;
            filterButton = new FeedFilterButton(getContext());
            filterButton.setOnClickListener(new FilterListener());
            LayoutParams filterButtonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(TOGGLE_BUTTON_HEIGHT*scale));
            filterButtonLayout.setMargins((int)(TOGGLE_ROW_SIDE_PADDING*scale), 0, 0, 0);
            row.addView(filterButton, filterButtonLayout);
        }
        filterButton.addFilter(name, params);
    }

    /**
     * Unlike setActiveFilter, this only changes the button's selection; nothing is reloaded and
     * the strip is left as it is.
     */
    public void setFilter(String f) {
        filterButton.setActiveFilter(f);
    }

    private class FilterListener implements OnClickListener {

        @Override
        public void onClick(final View v) {
            Analytics.event(Utils.getClassName(v.getContext())+"-filter-clicked");
            // Defaults to the first item when the active filter is not among the names, for
            // example when it is null.
            int selected = 0;
            String activeFilter = filterButton.getActiveFilter();

            Set<String> keys = filterButton.getFilterNames();
            final String[] items = new String[keys.size()];
            int i = 0;
            // Items are listed in the order the filter button's name set iterates, and selected is
            // the index of the active name within that order.
            for (String k : keys){
                if (k.equals(activeFilter)){
                    selected = i;
                }
                items[i++] = k;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Pick a filter");
            // Choosing an item applies it at once through setActiveFilter and closes the dialog;
            // there is no confirm button.
            builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int item){
                    setActiveFilter(items[item]);
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    public boolean clearLocalSearch() {
        // Only a WebFeedView supports local search; other feed types return false.
        if(currentFeed != null && currentFeed instanceof WebFeedView) {
            return ((WebFeedView)currentFeed).clearLocalSearch();
        }
        return false;
    }

    public void setTextSize(float f){
        textSize = f;
    }

    /**
     * Adds an already configured feed without storing load params, so on first check the listener
     * calls its parameterless load().
     */
    public void addToggle(String title, WebFeedView feed){
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Every feed starts hidden; it becomes visible only when its toggle is checked.
        feed.setVisibility(View.GONE);
        addView(feed);

        FeedToggleButton toggleButton = new FeedToggleButton(getContext());
        toggleButton.setText(title);
        toggleButton.setOnCheckedChangeListener(new ToggleListener());
        if(textSize != null){
            toggleButton.setTextSize(textSize);
        }
        buttonRow.addView(toggleButton, new RadioGroup.LayoutParams(0,(int)(TOGGLE_BUTTON_HEIGHT*scale), 1f));
        buttonHash.put(title, toggleButton);
        titleHash.put(toggleButton, title);
        feedHash.put(title, feed);
        feedTitleHash.put(feed, title);
    }

    /**
     * The shorter overloads fill in defaults step by step: no empty text, no search hint, 20 items
     * per page, no factory, no endpoint and no loading feedlette.
     */
    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params, Integer emptyResource) {
        addToggle(title, feedletteClass, streamFilter, params, emptyResource, null);
    }

    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params, Integer emptyResource, String emptyText){
        addToggle(title, feedletteClass, streamFilter, params, emptyResource, emptyText, null, 20);
    }

    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params,
                          Integer emptyResource, String emptyText, String localSearchHint, int itemsLimit) {
        addToggle(title, feedletteClass, streamFilter, params, emptyResource, emptyText, localSearchHint, itemsLimit, null);
    }

    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params,
                          Integer emptyResource, String emptyText, String localSearchHint, int itemsLimit,
                          FeedletteFactory feedletteFactory) {
        addToggle(title, feedletteClass, streamFilter, params, emptyResource, emptyText, localSearchHint, itemsLimit,
                feedletteFactory, null);
    }

    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params,
                          Integer emptyResource, String emptyText, String localSearchHint, int itemsLimit,
                          FeedletteFactory feedletteFactory, String endpoint) {
        addToggle(title, feedletteClass, streamFilter, params, emptyResource, emptyText, localSearchHint, itemsLimit,
                feedletteFactory, endpoint, false);
    }

    /**
     * Builds the button and a new WebFeedView for the title and stores the load params, but loads
     * nothing; loading happens when the toggle is first checked.
     */
    public void addToggle(String title, Class<?> feedletteClass, String streamFilter, HashMap<String,String> params,
                          Integer emptyResource, String emptyText, String localSearchHint, int itemsLimit,
                          FeedletteFactory feedletteFactory, String endpoint, boolean showLoadingFeedlette) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        // The caller's map, when given, is modified in place, gaining the stream_filter entry.
        if(params == null){
            params = new HashMap<String, String>();
        }
        // A null entry means no filter was applied yet, so the first check compares it with the
        // filter button's current choice.
        activeFilters.put(title, null);
        params.put("stream_filter",streamFilter);
        FeedToggleButton toggleButton = new FeedToggleButton(getContext());
        toggleButton.setText(title);
        toggleButton.setOnCheckedChangeListener(new ToggleListener());
        if(textSize != null){
            toggleButton.setTextSize(textSize);
        }
        buttonRow.addView(toggleButton, new RadioGroup.LayoutParams(0,(int)(TOGGLE_BUTTON_HEIGHT*scale), 1f));
        buttonHash.put(title, toggleButton);
        titleHash.put(toggleButton, title);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        WebFeedView feed = new WebFeedView(getContext());
        if(feedletteClass != null) {
            feed.setFeedletteClass(feedletteClass);
        }
        if (feedletteFactory != null) {
            feed.setFeedletteFactory(feedletteFactory);
        }
        // The stream name and click class are copied at creation; later calls to setSource or
        // setClickIntentClass do not reach feeds already added.
        feed.setStreamObjectName(streamObjectName);
        feed.setClickIntentClass(clickIntentClass);
        feed.hideHeaderViewInOverscroll(true);
        feed.setItemsPerPage(itemsLimit);

        if(showLoadingFeedlette) {
            feed.setCachedLoadingFeedlette(new ViewFeedlette(feed, R.layout.cached_loading_feedlette));
        }

        feed.setVisibility(View.GONE);
        // With no empty text the feed is transparent, so the parent background shows through; with
        // empty text it is painted white.
        if(emptyText == null){
            feed.setBackgroundColor(0);
        }
        else {
            feed.setBackgroundColor(Color.WHITE);
        }
        if(localSearchHint != null) {
            feed.setLocalSearchParams(true, localSearchHint);
        }

        feed.setDividerHeight(0);
        addView(feed, layout);
        if(emptyResource != null) {
            feed.setEmptyLoadedResource(emptyResource.intValue());
        }
        if(emptyText != null){
            feed.setEmptyLoadedText(emptyText);
        }
        feedHash.put(title, feed);
        feedTitleHash.put(feed, title);
        loadParamsHash.put(title, params);
        // Without an endpoint the title uses the shared relativeUrl at load time.
        if(endpoint != null){
            relativeUrls.put(title, endpoint);
        }
    }

    // This is sketchy. We should change the way we structure our code rather than duplicate it
    public void addToggle(String title, IHeyzapFeed feed){
        float scale = getContext().getResources().getDisplayMetrics().density;

        // An empty, non-null params map sends the check listener down the load(url, params) path
        // rather than plain load().
        HashMap<String, String> params = new HashMap<String, String>();
        FeedToggleButton toggleButton = new FeedToggleButton(getContext());
        toggleButton.setText(title);
        toggleButton.setOnCheckedChangeListener(new ToggleListener());
        if(textSize != null){
            toggleButton.setTextSize(textSize);
        }
        buttonRow.addView(toggleButton, new RadioGroup.LayoutParams(0,(int)(TOGGLE_BUTTON_HEIGHT*scale), 1f));
        buttonHash.put(title, toggleButton);
        titleHash.put(toggleButton, title);


        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        feed.setVisibility(View.GONE);
        addView((View) feed, layout);

        feedHash.put(title, feed);
        feedTitleHash.put(feed, title);
        loadParamsHash.put(title, params);
    }

    /**
     * The title must already have been added; checking its button triggers the ToggleListener,
     * which does the showing and loading.
     */
    public void showFeed(String title){
        buttonHash.get(title).setChecked(true);
    }

    /**
     * Feeds that were never loaded are skipped, so tabs the user has not opened stay unloaded.
     */
    public void reload(){
        for(IHeyzapFeed feed : feedHash.values()){
            if (feed.wasLoadCalled()) {
                feed.reload();
            }
        }
    }
    public void redrawFeedlettes(){
        for(IHeyzapFeed feed : feedHash.values()){
            if (feed.wasLoadCalled()) {
                feed.redrawFeedlettes();
            }
        }
    }
    public void clearAndReload(){
        for(IHeyzapFeed feed : feedHash.values()){
            if (feed.wasLoadCalled()) {
                feed.clearAndReload();
            }
        }
    }

    /**
     * Casts to WebFeedView, so the title must belong to a feed of that type.
     */
    public void addGameSearch(String title){
        ((WebFeedView)feedHash.get(title)).addGameSearch();
    }

    public void addGameSearchAll() {
        for(Map.Entry<String, IHeyzapFeed> entry : feedHash.entrySet()){
            entry.getValue().addGameSearch();
        }
    }


    /**
     * The radio group unchecks the previous button, which also fires this listener; only the check
     * of the new button does any work.
     */
    private class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked){
                if(currentFeed != null){
                    currentFeed.setVisibility(View.GONE);
                }

                String title = titleHash.get(buttonView);
                currentFeedTitle = title;
                IHeyzapFeed feed = feedHash.get(title);
                feed.setVisibility(View.VISIBLE);
                Logger.log("feed visibility",feed,feed.getVisibility());
                // The feed is left as it is when it is already loaded and the filter recorded for
                // this title is the same reference as the button's current one; otherwise it is
                // loaded, and filtering applies only when a filter button exists.
                if(feed.isLoaded() && (filterButton == null || activeFilters.get(title) == filterButton.getActiveFilter())){
                }
                else {
                    HashMap<String,String> loadParams = loadParamsHash.get(title);
                    if (loadParams == null){
                        feed.load();
                    }
                    else {
                        if(filterButton != null){
                            // Records which filter this load used, so a later check with an
                            // unchanged filter skips the reload.
                            activeFilters.put(title, filterButton.getActiveFilter());
                            loadParams = filterButton.filterizeParams(loadParams);
                        }

                        // The title's own endpoint is preferred, otherwise the shared relativeUrl
                        // from setSource is used.
                        feed.load((relativeUrls.get(title)!=null?relativeUrls.get(title):relativeUrl),
                                new HeyzapRequestParams(loadParams));
                    }
                }

                // Only the text before the first space is kept: a title of "My Friends" yields the
                // class name followed by "-sub-tab-My". The context is then cast to
                // HeyzapActivity, so this view must be hosted by one.
                String analyticsName = Utils.getClassName(buttonView.getContext())+"-sub-tab-"+title;
                analyticsName = analyticsName.split(" ")[0];

                ((HeyzapActivity)buttonView.getContext()).setAnalyticsName(analyticsName);

                Analytics.event(analyticsName);

                feed.setSelection(0);
                // currentFeed is updated last, after the previous feed was hidden at the top;
                // setActiveFilter and clearLocalSearch act on this feed.
                currentFeed = feed;
            }
        }
        
    }

    public IHeyzapFeed getFeed(String title) {
        return feedHash.get(title);
    }

	/**
	 * Only feeds that have finished loading are resumed.
	 */
	public void onResume() {
        for(IHeyzapFeed feed : feedHash.values()){
            if(feed.isLoaded()){
                feed.onResume();
            }
        }
	}

    /**
     * The title must be registered, and this replaces that feed's params directly without touching
     * loadParamsHash.
     */
    public void setParams(String string, HashMap<String, String> friendsParams) {
        feedHash.get(string).setParams(new HeyzapRequestParams(friendsParams));
		
	}

    /**
     * Every feed is destroyed, whether or not it was ever loaded.
     */
    public void onDestroy() {

        for (IHeyzapFeed feed : feedHash.values()) {
           feed.onDestroy();
        }
    }
}
