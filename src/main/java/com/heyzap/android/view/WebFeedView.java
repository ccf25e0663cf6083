/*
 * Fetches a paginated JSON feed from a URL and shows each item of one named array in the response
 * as a feedlette row, adding pages as the user scrolls down or taps a load-more button. load(...)
 * stores the URL and params as lastUrl/lastParams, adds offset and limit, and sends a GET or POST.
 * Instead of a request it can replay a response saved in a Bundle by save(). Every response,
 * cached or fresh, goes to onFeedDataResponse. That method skips an unchanged first page by hash,
 * clears on a first page and calls populateList. populateList builds the rows, keeps the last
 * item's "position" as the next offset ("-1" at the end) and shows or hides the load-more button,
 * whose click calls load again with that offset.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameSearch;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.adapter.FeedAdapter;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.ViewFeedlette;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.JSONUtils;
import com.heyzap.android.util.Logger;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class WebFeedView extends FeedView implements IHeyzapFeed {
	
	
	/**
	 * Base class with empty hooks, so a caller overrides only what it needs. onFeedDataResponse
	 * calls onFirstResponse once, for the first non-null response, and calls it before onResponse.
	 */
	public static class OnResponseListener {
		
		public void onServerResponse(JSONObject response) {}
		/**
		 * This method is called as soon as we have any response,
		 * even a cached version.
		 */
		public void onResponse(JSONObject response) {}
		
		/**
		 * This method is called as soon as we have the first response,
		 * even a cached version. This is better called than putting
		 * code into onResponse to deal with the first response.
		 */
		public void onFirstResponse(JSONObject response) {}
	}
	
	/**
	 * populateList applies this to the extracted array before building feedlettes. startPosition
	 * is size() at that moment, for example 0 on an empty feed.
	 */
	public interface StreamTransformer {
		public JSONArray transformStream(JSONArray response, int startPosition) throws JSONException;
	}
	
	/**
	 * Bundle key under which save() stores the raw first-page JSON and load() reads it back.
	 */
	private static final String SAVED_INSTANCE_KEY = "WebFeedView::zeroOffsetResponse";
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	/**
	 * Shares the value 2 with METHOD_POST, so the switch in load treats both alike.
	 */
	public static final int METHOD_FACEBOOK_POST = 2;
	
	/**
	 * Built by reflection through a public (JSONObject) constructor for each item, unless the item
	 * has an "action" key and forceFeedletteClass is false.
	 */
	private Class<?> feedletteClass; 
	/**
	 * Used only for item 0 of a page that arrives while the list is empty.
	 */
	private Class<?> firstFeedletteClass;
	private HeyzapEditText localSearchBox;
	/**
	 * Key of the JSON array in each response that holds the feed items.
	 */
	private String streamObjectName;
	/**
	 * Set true by the first non-null response and never reset here. loading is true from the start
	 * of load until a response handler runs or the saved response is replayed.
	 */
	private boolean loaded = false;
	private boolean loading = false;
	private OnResponseListener onResponseListener;
	private int requestMethod = METHOD_GET;
	private String lastUrl;
	private HeyzapRequestParams lastParams;
	private boolean useCache = true;
	private ViewFeedlette loadingFeedlette;
	private ViewFeedlette cachedLoadingFeedlette;
	private ViewFeedlette emptyFailedFeedlette;
	private ViewFeedlette loadMoreFeedlette;
	protected ViewFeedlette emptyLoadedFeedlette;
	private boolean everShownLoading = false;
	/**
	 * "position" string of the last item received, sent as the next page's offset. "-1" marks the
	 * end, and the value is null before any page.
	 */
	private String lastRequestOffset = null;
	/**
	 * Hash of the last first-page stream. An equal hash later means nothing needs redrawing;
	 * clear() resets it to null.
	 */
	private Integer lastResponseHash = null;
	private StreamTransformer streamTransformer;
	private View emptyView = null;
	/**
	 * True until a page with at least one item arrives. It drives isEmpty(), whether filtering
	 * runs, and whether the search box is visible.
	 */
	private boolean empty = true;
	private boolean invertFeed = false;
	private ImageView searchImage = null;
	/**
	 * Sent as "limit". It also fixes where the injected feedlette goes and when an automatic extra
	 * page is requested.
	 */
	private int itemsPerPage = 20;
	/**
	 * Automatic loadMore attempts populateList may still spend when no rows are visible. filterBy
	 * resets it to 2.
	 */
	private int filterRetries = 2;
	/**
	 * Feedlettes added since the last clear(). The one added while it is 0 is marked first.
	 */
	private int feedSize = 0;
	private boolean isFiltered = false;
	private String filterText;
	private boolean showLocalSearch;
	private String localSearchHint;
	private boolean hasFiltered = false;
	private boolean forceFeedletteClass = false;
	/**
	 * Extra feedlette placed at most once per page, near position itemsPerPage - 3, or moved to
	 * the end when the feed ends.
	 */
	private Feedlette injected; 
	private FeedletteFactory feedletteFactory = null;
	
	private boolean hideHeaderViewInOverscroll = false;
	private boolean doNotShowLoadMore = false;
	protected String moreText;
	private boolean loadCalled = false;
	private LocalSearchEmptyStateView noSearchResults;
	/**
	 * Guards showCachedLoadingFeedlette and hideCachedLoadingFeedlette so the indicator is
	 * inserted or removed only once.
	 */
	private boolean cachedLoadingFeedletteVisible = false;
	private boolean startAtBottom;
	/**
	 * JSON text of the latest first-page response. It is kept only while saveEnabled is true, for
	 * save().
	 */
	private String zeroOffsetResponse;
	private boolean saveEnabled;
	private boolean fakeScrollBarHeight = false;
	
	public WebFeedView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Dropping the reference makes initializeLoadMoreButton inflate a new button from the new
	 * layout.
	 */
	public void setLoadButtonResource(int loadButtonResource) {
		this.loadButtonResource = loadButtonResource;
		this.loadMoreButton = null;
		initializeLoadMoreButton();
	}


	/**
	 * Applies each non-null option, copies the boolean and numeric options unconditionally, builds
	 * the search header and requests only when an endpoint is given. The setters must run first:
	 * initLocalSearch reads showLocalSearch and localSearchHint, and load reads itemsPerPage for
	 * "limit".
	 */
	public void load(WebFeedViewParams params) {
		if (params.clickIntentClass != null) {
			setClickIntentClass(params.clickIntentClass);
		}
		
		if (params.firstFeedletteClass != null) {
			setFirstFeedletteClass(params.firstFeedletteClass);
		}
		
		if (params.feedletteClass != null) {
			setFeedletteClass(params.feedletteClass);
		}
		
		if (params.streamObjectName != null) {
			setStreamObjectName(params.streamObjectName);
		}
		
		if (params.emptyText != null) {
			setEmptyLoadedText(params.emptyText);
		}
		
		if (params.onResponseListener != null) {
			setOnResponseListener(params.onResponseListener);
		}
		if (params.streamTransformer != null) {
			setParamTransformer(params.streamTransformer);
		}
		if (params.moreText != null) {
			this.moreText = params.moreText;
		}
		if (params.localSearchHint != null) {
			this.localSearchHint = params.localSearchHint;
		}
		
		this.forceFeedletteClass = params.forceFeedletteClass;
		this.startAtBottom = params.startAtBottom;
		this.showLocalSearch = params.showLocalSearch;
		this.setItemsPerPage(params.itemsPerPage);
		this.setDoNotShowLoadMore(!params.isPaginated);
		// An inverted feed needs the button as a list row, not a footer. initializeLoadMoreButton
		// builds it only if no button exists yet.
		if (params.invertFeed) {
			this.setInvertFeed(params.invertFeed);
			initializeLoadMoreButton();
		}
		
		initLocalSearch();
		
		if (params.endpoint != null) {
			load(params.endpoint, params.urlParams, params.savedInstanceState);
		} 
	}
	

	public void setFakeScrollBarHeight(boolean set) {
		fakeScrollBarHeight = set;
	}
	
	/**
	 * With the flag set the extent is a constant 100, so the thumb size no longer depends on
	 * content.
	 */
	@Override
	protected int computeVerticalScrollExtent() {
		if (fakeScrollBarHeight) {
			return 100;
		} else {
			return super.computeVerticalScrollExtent();
		}
	}

	/**
	 * When enabled, adds the search box and a no-results view as headers. Each text change records
	 * the filter state and filters the adapter, and the first change sends one analytics event for
	 * this view.
	 */
	private void initLocalSearch() {
		if (showLocalSearch) {
			LinearLayout box = new LinearLayout(getContext());
			
			localSearchBox = new HeyzapEditText(getContext());
			localSearchBox.setIndicatorIcon(R.drawable.ic_text_input_search);
			localSearchBox.setHint(localSearchHint);
			localSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			localSearchBox.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					Logger.log("filtering webview ", showLocalSearch, s);
					if (showLocalSearch) {
						// Non-empty text sets isFiltered. populateList then withholds the empty
						// filler, and onFilterComplete may show no-results.
						isFiltered = s.length() > 0;
						filterText = s.toString();
						filterBy(s);
						if (!hasFiltered) {
							hasFiltered = true;
							String activityName = HeyzapActivity.getCurrentActivityAnalyticsName();
							if (activityName != null) {
								Analytics.event("search-started-"+HeyzapActivity.getCurrentActivityAnalyticsName());
							}
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			box.addView(localSearchBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addHeaderView(box);
			
			noSearchResults = new LocalSearchEmptyStateView(getContext());
			addHeaderView(noSearchResults);
		}
	}

	/**
	 * Returns true only when there was filter text. Setting "" fires the watcher, which refilters
	 * and clears isFiltered.
	 */
	public boolean clearLocalSearch() {
		boolean cleared = false;
		if (showLocalSearch && localSearchBox != null && isFiltered) {
			localSearchBox.setText(new String());
			cleared = true;
		}
		return cleared;
		
	}

	public WebFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WebFeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setSaveEnabled(boolean saveEnabled) {
		this.saveEnabled = saveEnabled;
	}
	
	public void setInvertFeed(boolean invertFeed) {
		this.invertFeed = invertFeed;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public WebFeedView setFeedletteClass(Class<?> class1) {
		this.feedletteClass = class1;
		return this;
	}
	
	public Class<?> getFeedletteClass() {
		return feedletteClass;
	}

	
	public WebFeedView setFirstFeedletteClass(Class<?> class1) {
		this.firstFeedletteClass = class1;
		return this;
	}

	@Override
	public WebFeedView setClickIntentClass(Class<?> class1) {
		super.setClickIntentClass(class1);
		return this;
	}

	public WebFeedView setStreamObjectName(String childName) {
		streamObjectName = childName;
		return this;
	}
	
	public WebFeedView hideHeaderViewInOverscroll(boolean hide) {
		this.hideHeaderViewInOverscroll = hide;
		return this;
	}
	
	
	/** Has no effect. */
	public WebFeedView setMaxAge(int age) {
		return this;
	}
	
	public WebFeedView setUseCache(boolean useCache){
		this.useCache = useCache;
		return this;
	}
	
	/**
	 * 1 == GET, 2 == POST; anything else falls back to GET
	 * @param method
	 */
	public void setRequestMethod(int method) {
		// For example, 0 or 3 becomes GET and 2 stays POST.
		this.requestMethod = method < METHOD_GET || method > METHOD_POST ? METHOD_GET : method;
	}	

	public WebFeedView setOnResponseListener(OnResponseListener listener) {
		this.onResponseListener = listener;
		return this;
	}
	
	public WebFeedView setLocalSearchParams(boolean enable, String hint) {
		this.showLocalSearch = enable;
		this.localSearchHint = hint;
		initLocalSearch();
		return this;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean wasLoadCalled() {
		return loadCalled;
	}
	
	/**
	 * The overloads below request the first page (offset null) and accept a cached reply.
	 */
	public void load(String endpoint) {
		load(endpoint, null);
	}
	
	
	public void load(String url, HeyzapRequestParams params) {
		load(url, params, null, true, null);
	}
	
	public void load(String url, HeyzapRequestParams params, Bundle savedInstanceResponse) {
		load(url, params, null, true, savedInstanceResponse);
	}
	
	/**
	 * Shows the cached-loading indicator at the top, then reloads the first page with cacheable
	 * false, so only the server's reply replaces the list.
	 */
	@Override
	public void reload() {
		showCachedLoadingFeedlette();
		reload(false);
	}
	
	/**
	 * Does nothing until some load has recorded a target. The offset is null, so the first page is
	 * fetched.
	 */
	public void reload(boolean cached) {
		
		if (loadCalled) {
			load(lastUrl, lastParams, null, cached, null); 
		}
	}
	
	/**
	 * The image is created once and reused. A tap asks the hosting Activity to open search, or
	 * starts GameSearch when the context is not an Activity.
	 */
	public void addGameSearch() {
		
		if (searchImage == null) {
			searchImage = new ImageView(getContext());
			searchImage.setImageResource(R.drawable.search_games);
			searchImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Activity activity = null;
					try{
						activity = (Activity)context;
					}catch(ClassCastException e){
						activity = null;
					}
					
					Analytics.event("game_search_image_clicked");
					if (activity != null) {
						activity.onSearchRequested();
					} else { // forward to GameSearch
						final Intent intent = new Intent(context, GameSearch.class);
						context.startActivity(intent);
					}
				}
			});
		}
		
		addHeaderView(searchImage);
	}
	
	/**
	 * Resetting the hash makes the next first page repopulate. setEmpty(true) hides a blank search
	 * box, and feedSize restarts at 0 before the base list is cleared.
	 */
	@Override
	public void clear() {
		lastResponseHash = null;
		setEmpty(true);
		feedSize = 0;
		hideLoadMoreButton();
		super.clear();
	}
	
	/**
	 * Leaves only the loading placeholder in the list.
	 */
	public void reset() {
		clear();
		this.add(loadingFeedlette);
	}
	
	public void setEmptyLoadedResource(int id) {
		setEmptyLoadedResource(id, null);
	}
	
	public void setEmptyLoadedResource(int id, OnClickListener listener) {
		emptyLoadedFeedlette = new ViewFeedlette(this, id);
		if (listener != null) {
			emptyLoadedFeedlette.setOnClickListener(listener);
		}
	}
	
	public void setEmptyLoadedView(ViewGroup v) {
		emptyLoadedFeedlette = new ViewFeedlette(this, v);
	}
	
	public void removeEmptyLoadedFeedlette() {
		if (emptyLoadedFeedlette != null) {
			this.remove(emptyLoadedFeedlette);
		}
	}
	
	public void setCachedLoadingFeedlette(ViewFeedlette v) {
		cachedLoadingFeedlette = v;
	}
	
	/**
	 * Puts the indicator at index 0, above all items.
	 */
	private void showCachedLoadingFeedlette() {
		if (cachedLoadingFeedlette != null && !cachedLoadingFeedletteVisible) {
			this.insert(cachedLoadingFeedlette, 0);
			refresh();
			cachedLoadingFeedletteVisible = true;
		}
	}
	
	private void hideCachedLoadingFeedlette() {
		if (cachedLoadingFeedlette != null && cachedLoadingFeedletteVisible) {
			this.remove(cachedLoadingFeedlette);
			refresh();
			cachedLoadingFeedletteVisible = false;
		}
	}
	
	/**
	 * A null text keeps the current filler. Otherwise the filler is replaced by the
	 * search_empty_state layout with this text.
	 */
	@Override
	public void setEmptyLoadedText(String text) {
		if (text != null) {
			emptyLoadedFeedlette = new ViewFeedlette(this, R.layout.search_empty_state);
			((TextView)emptyLoadedFeedlette.getView().findViewById(R.id.empty_text)).setText(text);
		}
	}
	
	public void injectFeedlette(Feedlette feedlette) {
		injected = feedlette;
	}

	/**
	 * Filtering runs only once items are shown. Each call restores the two automatic retries
	 * populateList may spend.
	 */
	@Override
	public void filterBy(CharSequence filterText) {
		if (!empty) {
			super.filterBy(filterText, onFilterComplete);
			filterRetries = 2;
		}
	}
	
	/**
	 * Marks the feed as empty or not; the local search box is hidden
	 * while the feed is empty and no search text has been entered
	 */
	public void setEmpty(boolean empty) {
		// While the box holds text it stays visible even when the feed empties, so the user can
		// still edit the search.
		if (localSearchBox != null && localSearchBox.getText().length() <= 0) {
			localSearchBox.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
		this.empty = empty;
	}
	
	/**
	 * Sets the target for load() and reload() without sending a request.
	 */
	public void setLoadParams(String url, HeyzapRequestParams params) {
		this.lastUrl = url;
		this.lastParams = params;
	}
	
	@Override
	public void load() {
		load(lastUrl, lastParams, null, true, null);
	}
	
	private void load(String url, Map<String, String> params, String offset, Boolean cacheable, Bundle savedInstanceResponse) {
		load(url, new HeyzapRequestParams(params), offset, cacheable, savedInstanceResponse);
	}
	
	/**
	 * Central request path. Every page, reload and replay passes through here, and every reply
	 * ends in onFeedDataResponse with the same offset.
	 */
	private void load(final String url, HeyzapRequestParams params, final String offset, final Boolean cacheable, Bundle savedInstanceResponse) {

		// Stays true until a handler runs. While true, populateList and onFilterComplete start no
		// automatic loadMore.
		loading = true;
		
		if (getAdapter() == null) {
			connectAdapter();
		}
		// The params object becomes lastParams and is reused for later pages. The offset, limit
		// and stream_id written into it carry over to the next request.
		if (params == null) {
			params = new HeyzapRequestParams();
		}
		
		this.lastUrl = url;
		this.lastParams = params;
		/* This way, we know if this needs to be reloaded with FeedView.reload() */
		this.loadCalled = true;
		
		// The factory's supported template list goes into every request.
		if (this.feedletteFactory != null) {
			String templateString = feedletteFactory.getSupportedTemplates();
			if (templateString != null) {
				params.put("supported_templates", templateString);
			}
			
		}
		
		// A null offset means the first page. The stale key must be removed because the params
		// object is reused: after a page at offset "40", a reload must not resend 40.
		if (offset != null) {
			params.put("offset", offset);
		} else {
			params.remove("offset");
		}
		params.put("limit", String.valueOf(itemsPerPage));
		
		String tmpInitialResponse = null;
		if (savedInstanceResponse != null) {
			String savedResponse = savedInstanceResponse.getString(SAVED_INSTANCE_KEY);
			if (savedResponse != null) {
				tmpInitialResponse = savedResponse;
			} 
		}
		final String initialResponse = tmpInitialResponse; 
		// Replay path, with no network request. The JSON is parsed on a new thread and the result
		// posted back to the view. It counts as a fresh response, so no cached indicator appears,
		// and a parse failure calls reload().
		if (initialResponse != null) {
			this.loading = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONObject response = new JSONObject(initialResponse);
						WebFeedView.this.post(new Runnable() {
							@Override
							public void run() {
								onFeedDataResponse(response, offset, false);
							}
						});
					} catch (JSONException e) {
						reload();
					}
				}
			}).start();
		} else {
			// The placeholder goes in only on an empty feed, so a refresh of a filled feed keeps
			// its items visible.
			if (empty) {
				clear();
				add(loadingFeedlette);
			}
	
			HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
				
				@Override
				public void onCacheSuccess(JSONObject response) {
					loading = false;
					// The cached reply is used only when the caller allowed it and useCache is
					// set. loadMore and reload() pass false, so they wait for the server.
					if (cacheable && useCache) {
						onFeedDataResponse(response, offset, true);
					}
				}
				
				@Override
				public void onSuccess(JSONObject response) {
					loading = false;
					onFeedDataResponse(response, offset, false);
				}
				
				@Override
				public void onFailure(Throwable error) {
					loading = false;
					Logger.log("on failure");
					
					// On an empty feed, shows the failed state and resets the button from spinner
					// to label. On a filled feed, the items stay and only the indicator is
					// removed.
					if(empty){
						clear();
						add(emptyFailedFeedlette);

						if (loadMoreButton != null) {
							View textView = loadMoreButton.findViewById(R.id.loading_label);
							View spinner = loadMoreButton.findViewById(R.id.loading_spinner);
							if (textView != null) 
								textView.setVisibility(View.VISIBLE);
							if (spinner != null)
								spinner.setVisibility(View.GONE);
						}
						
						setEmpty(true);
					} else {
						// Hide the cached loading feedlette if there is no connection
						hideCachedLoadingFeedlette();
					}
				}
			};
			
			// Value 2 posts. Every other value, including out-of-range ones, falls to GET.
			switch (requestMethod) {
				case METHOD_FACEBOOK_POST:
					HeyzapRestClient.post(getContext(), url, params, responseHandler);
					break;
				case METHOD_GET:
				default:
					HeyzapRestClient.get(getContext(), url, params, responseHandler);
					break;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (getAdapter() != null) {
			
			int newHeight = MeasureSpec.getSize(heightMeasureSpec);

			for (int i = 0; i < getHeaderViewsCount(); i++) {
				View header = getAdapter().getView(i, null, this);
				newHeight -= header.getMeasuredHeight();
			}
			
			newHeight = Math.max(newHeight, 0);
			
			int newHeightWithoutSearch = newHeight;
			
			ViewParent searchLayout = null;
			if (localSearchBox != null) {
				searchLayout = localSearchBox.getParent();
			}
			
			if (searchLayout != null && searchLayout instanceof View) {
				newHeightWithoutSearch += ((View)searchLayout).getMeasuredHeight();
			}
			
			if (loadingFeedlette != null) {
				loadingFeedlette.setHeight(newHeight);
			}
			if (emptyLoadedFeedlette != null) {
				emptyLoadedFeedlette.setHeight(newHeightWithoutSearch);
			}
			if (emptyFailedFeedlette != null) {
				emptyFailedFeedlette.setHeight(newHeightWithoutSearch);
			}
			
		}
	}
	
	/**
	 * Runs from each constructor and builds the default placeholders through the overridable
	 * create methods.
	 */
	private void init(Context context) {
		loadingFeedlette = createLoadingFeedlette();
		emptyFailedFeedlette = createEmptyFailedFeedlette();
		moreText = "More";
		
		if (invertFeed) {
			initializeLoadMoreButton();
		}
		
		setClickable(true);
		setSelector(android.R.color.transparent);
		setDividerHeight(0);
	}
	
	protected ViewFeedlette createEmptyFailedFeedlette() {
		return new ViewFeedlette(this, R.layout.failed_empty_state);
	}
	
	protected ViewFeedlette createLoadingFeedlette() {
		return new ViewFeedlette(this, R.layout.feed_view_loading);
	}
	
	protected ViewFeedlette createCachedLoadingFeedlette() {
		return new ViewFeedlette(this, R.layout.cached_loading_feedlette);
	}
	
	public void setEmptyFailedFeedlette(int layout) {
		this.emptyFailedFeedlette = new ViewFeedlette(this, layout);
	}
	
	/**
	 * 1. Get the proper array item from the json object: can be null
	 * 2. If the stream is unchanged, just hide the cached loading feedlette
	 * 3. Otherwise clear on a first page load and populate the list
	 * 4. Call onResponse on the listener
	 * 
	 * @param response is the full response from the server
	 * @param offset is the string offset which was asked for in to the server
	 */
	private void onFeedDataResponse(JSONObject response, String offset, Boolean cachedResponse) {
		
		// Treats a status of 504 as an empty stream. A missing key leaves the stream null, so
		// populateList adds nothing but the listener still fires.
		Logger.log("Preparing "+(cachedResponse ? "cached ":"new ")+"response");
		
		JSONArray stream = null;
		if (response != null) {
			try {
				if (response.optInt("status") == 504) {
					stream = new JSONArray();
				} else if (response.has(this.streamObjectName)) {
					stream = response.getJSONArray(streamObjectName);
				} 
				
				int hash = JSONUtils.jsonHash(stream);
				
				// Same stream as last time: nothing to update
				if (lastResponseHash != null && hash == lastResponseHash) {
					
					hideCachedLoadingFeedlette();
					
					
				} else {
					int offsetInt;
					
					// A non-numeric offset becomes -1, so only null or "0" counts as a first page.
					try {
						offsetInt = Integer.parseInt(offset);
					} catch (NumberFormatException e) {
						offsetInt = -1;
					}
					// Clear on a first page load
					if (offset == null || offsetInt == 0) {
						// clear() resets the hash, so the hash is stored after it.
						this.clear();
						lastResponseHash = hash;
						if (saveEnabled) {
							zeroOffsetResponse = response.toString();
						}
					} 
					// A cached first page keeps the indicator on top until the server reply
					// arrives. Any other response removes it.
					if (cachedResponse && (offset == null || offsetInt == 0)) {
						showCachedLoadingFeedlette();
					} else {
						hideCachedLoadingFeedlette();
					}
					
					populateList(stream, response);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Listener callbacks run for every non-null response, even when the stream is missing,
		// unchanged or failed to parse.
		if (response != null) {
			if (!loaded) {
				loaded = true;
				if (onResponseListener != null) {
					this.onResponseListener.onFirstResponse(response);
				}
			}
			
			if (this.onResponseListener != null) {
				this.onResponseListener.onResponse(response);
			}
		}
	}

	
	
	/**
	 * Given the stream object, display the information in the agreed upon
	 * manner
	 * 
	 * @param stream the stream object itself
	 * @param fullResponse the full response, including any additional meta data.
	 * @throws JSONException 
	 */
	private void populateList(JSONArray stream, JSONObject fullResponse) throws JSONException {
		// Does nothing when the array is missing. "stream_id" is copied into lastParams so the
		// next page asks for the same stream.
		if (stream != null) {
			
			if (fullResponse.has("stream_id")) {
				lastParams.put("stream_id", fullResponse.getString("stream_id"));
			}
			// The length before transformation decides whether the server returned an empty page.
			int originalStreamLength = stream.length();
			
			if (streamTransformer != null) {
				stream = streamTransformer.transformStream(stream, size());
			}
			
			boolean injectedShown = false;
			final int finalNewFeedItemCount;
			
			Feedlette lastFeedlette = null;
			int newFeedItemCount = 0;
			// The button's bottom edge is taken before rows change, to restore the scroll position
			// of an inverted feed.
			int loadMoreBottom = (loadMoreButton != null ? loadMoreButton.getBottom() : 0);
			
			if (loadMoreButton != null) {
				View textView = loadMoreButton.findViewById(R.id.loading_label);
				View spinner = loadMoreButton.findViewById(R.id.loading_spinner);
				if (textView != null) 
					textView.setVisibility(View.VISIBLE);
				if (spinner != null)
					spinner.setVisibility(View.GONE);
			}
			
			final int initialSize = size();

			// try to populate stuff with new stuff
			for (int i = 0; i < stream.length(); i++) {
				try {
					JSONObject itemJson = stream.getJSONObject(i);
					final Feedlette feedlette;
					
					// Items that carry "action" go to the factory unless forceFeedletteClass is
					// set. Without a configured factory, a new default one is built per item.
					final Class<?> feedletteClassToUse = (size() == 0 && i == 0 && firstFeedletteClass != null) ? firstFeedletteClass : feedletteClass;
					//if Feedlette class isn't set use the JSONObject to decide, 
					//check for javascript actions otherwise
					if(feedletteClassToUse != null && (this.forceFeedletteClass || !itemJson.has("action"))){
						
						// Requires a public constructor taking JSONObject. Any exception skips
						// that item and the loop continues.
						Constructor<Feedlette> feedletteConstructor = (Constructor<Feedlette>) feedletteClassToUse.getConstructor(new Class[]{JSONObject.class});
						feedlette = feedletteConstructor.newInstance(itemJson);

					} else {
						if (feedletteFactory != null) {
							feedlette = feedletteFactory.getFeedlette(itemJson, fullResponse, lastFeedlette());
						} else {
							FeedletteFactory factory = new FeedletteFactory();
							feedlette = factory.getFeedlette(itemJson, fullResponse, lastFeedlette());	
						}
					}
					
					if (feedlette != null) {
						if (feedSize == 0) {
							feedlette.setFirst(true);
						}
						if (i == stream.length()-1) {
							lastFeedlette = feedlette;
						}
						feedlette.setContext(getContext());
						
						// Inverted feeds insert each item at 0, so the page is reversed above the
						// existing rows: A, B, C appear as C, B, A.
						if (invertFeed) {
							insert(feedlette, 0);
						} else {
							add(feedlette);
						}
						feedSize ++;
						newFeedItemCount ++;
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Add the injected object
				if (initialSize >= 0 && initialSize + i == itemsPerPage - 3 && injected != null) {
					
					add(injected);
					injectedShown = true;
				}
			}
			
			// Handle new offset
			if (stream.length() > 0) {
				try {
					JSONObject lastObject = stream.getJSONObject(stream.length()-1);
					lastRequestOffset = lastObject.getString("position");
				} catch (Exception e) {
					lastRequestOffset = "-1";
				}
				
				setEmpty(false);
					
			} else {
				lastRequestOffset = "-1";
			}
			
			

			Logger.log("Load more stuff:", doNotShowLoadMore, lastRequestOffset, stream == null, originalStreamLength, itemsPerPage);

			// Handle Load More button
			if ( (lastRequestOffsetIsInt() && getLastRequestOffsetInt() == -1) || stream != null && originalStreamLength == 0 ) {
				hideLoadMoreButton();
				
				if (lastFeedlette != null) {
					lastFeedlette.setLast(true);
				}
				
				if (!injectedShown && injected != null) {
					if (!isEmpty()) {
						remove(injected);
						add(injected);
					}
				}
				
			} else if (!doNotShowLoadMore) {
				showLoadMoreButton();
			}
			
			// If there is nothing at all, show the "filler" quote
			if (isEmpty() && !isFiltered && emptyLoadedFeedlette != null) {
				add(emptyLoadedFeedlette);
				setEmpty(true);
			}
			
			finalNewFeedItemCount = newFeedItemCount;
			this.refresh();
			Logger.log(initialSize, getHeaderViewsCount());
			// Inverted feeds restore the view after 100 ms. The target is the row at headers + new
			// items, plus 1 if the button row is shown, placed at the old button bottom.
			if (invertFeed && (startAtBottom || initialSize > getHeaderViewsCount())) {
				
				final int bottom = loadMoreBottom;
				
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						requestFocusFromTouch();
						int pos = getHeaderViewsCount()+finalNewFeedItemCount;
						if (loadMoreButton.getVisibility() == VISIBLE) {
							pos++;
						}
						setSelectionFromTop(pos, bottom);
						setSelected(true);
					}
				}, 100);
			}
			
			// Requests another page when no rows are visible, for example after a filter hid
			// everything. This needs no request in flight, a numeric offset that is not -1, and a
			// full page. filterRetries is decremented only when size() <= 0, so at most two
			// chained fetches happen between filterBy calls.
			if (size() <= 0 && filterRetries-- > 0 && !loading && lastRequestOffsetIsInt() && getLastRequestOffsetInt() != -1 && (stream == null || stream.length() >= itemsPerPage)) {
				loadMore();
			}
			
		}
	}


	@Override
	protected void onNewFeedAdapterPosition(int position) {
		// Are we scrolled to the bottom? Load if we are
		// Note: If position is -1, then loadMoreButton will be null
		// So we have to check for that, also.
		if (position+1 == (feedAdapter.getCount()) && !invertFeed && loadMoreButton != null && loadMoreButton.getVisibility() == View.VISIBLE) {
			loadMore();
		}
	}

	/**
	 * Fetches more when a filter leaves nothing and more pages may exist, meaning the offset is
	 * non-numeric or above -1. No-results shows only when a filter matched nothing after loading
	 * finished.
	 */
	private Filter.FilterListener onFilterComplete = new Filter.FilterListener() {
		
		@Override
		public void onFilterComplete(int count) {
			// Nothing left after filtering: fetch another page if there is one
			if (loaded && !loading && size() <= 0) { 
				if (!lastRequestOffsetIsInt() || getLastRequestOffsetInt() > -1) { 
					loadMore();
				}
			}
			
			if (showLocalSearch) {
				if (isFiltered && loaded && !loading && count <= 0 && size() <= 0)  {
					noSearchResults.show();
				} else {
					noSearchResults.hide();
				}
			}
			
			
		}
	};

	/**
	 * Created lazily by initializeLoadMoreButton and null until then.
	 */
	private View loadMoreButton;
	
	private int loadButtonResource = R.layout.load_button;


	private void hideLoadMoreButton() {
		// everShownLoading means showLoadMoreButton has built the button, so the dereference below
		// is reached only after that.
		if (everShownLoading) {
			if (invertFeed) {
				this.remove(loadMoreFeedlette);
			}
			loadMoreButton.setVisibility(View.GONE);
		}
	}



	/**
	 * Inverted feeds remove and reinsert the row at index 0, keeping a single copy at the top.
	 */
	private void showLoadMoreButton() {
		initializeLoadMoreButton();
		everShownLoading = true;
		loadMoreButton.setVisibility(View.VISIBLE);
		if (invertFeed) {
			this.remove(loadMoreFeedlette);
			this.insert(loadMoreFeedlette, 0);
		}
	}
	
	/**
	 * Overridable. Inflates the layout without attaching it and sets its label to moreText.
	 */
	protected View createLoadMoreView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(loadButtonResource, this, false);
		View loadingLabel = view.findViewById(R.id.loading_label);
		
		if (loadingLabel != null) {
			TextView tv = (TextView)loadingLabel;
			tv.setText(moreText);
		}
		
		return view;
	}

	/**
	 * Since this is just one view, we don't need a getFeedlette method,
	 * we just add the one view
	 */
	public void initializeLoadMoreButton() {
		if (loadMoreButton == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loadMoreButton = createLoadMoreView();
			loadMoreButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View textView = loadMoreButton.findViewById(R.id.loading_label);
					View spinner = loadMoreButton.findViewById(R.id.loading_spinner);
					if (textView != null) 
						textView.setVisibility(View.GONE);
					if (spinner != null)
						spinner.setVisibility(View.VISIBLE);
					
					load(lastUrl, lastParams, lastRequestOffset, false, null);
				}
			});
			if (invertFeed) {
				loadMoreFeedlette = new ViewFeedlette(this, (ViewGroup)loadMoreButton);
			} else {
				FrameLayout loadMoreWrapper = new FrameLayout(getContext());
				loadMoreWrapper.addView(loadMoreButton);
				addFooterView(loadMoreWrapper);
			}
			connectAdapter();
			loadMoreButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isEmpty() {
		return empty || super.isEmpty();
	}

	public void setParamTransformer(StreamTransformer transformer) {
		streamTransformer = transformer;
	}
	
	private void loadMore() {
		// dont load if we're already at the end
		if (loadMoreButton != null && (!lastRequestOffsetIsInt() || (getLastRequestOffsetInt() > 0 ))) {
			View textView = loadMoreButton.findViewById(R.id.loading_label);
			View spinner = loadMoreButton.findViewById(R.id.loading_spinner);
			if (textView != null) 
				textView.setVisibility(View.GONE);
			if (spinner != null)
				spinner.setVisibility(View.VISIBLE);
			load(lastUrl, lastParams, lastRequestOffset, false, null);
		}
	}
	
	public void setDoNotShowLoadMore(boolean doNotShowLoadMore) {
		this.doNotShowLoadMore = doNotShowLoadMore;
	}

	@Override
	public void setParams(HeyzapRequestParams params) {
	}

	@Override
	public void clearAndReload() {
		// Works only after a load target is known.
		if (lastUrl != null && lastParams != null) {
			hideLoadMoreButton();
			clear();
			reload();
		}
	}

	@Override
	public void onResume() {
		// Each resume refetches the first page from the server, with the indicator shown.
		reload();
	}

	@Override
	public void onDestroy() {
	}

	public boolean isForceFeedletteClass() {
		return forceFeedletteClass;
	}

	public void setForceFeedletteClass(boolean forceFeedletteClass) {
		this.forceFeedletteClass = forceFeedletteClass;
	}

	@Override
	public void redrawFeedlettes() {
		feedAdapter.notifyDataSetChanged();
	}
	
	public void setFeedletteFactory(FeedletteFactory factory) {
		this.feedletteFactory = factory;
	}

	/**
	 * A null offset also throws NumberFormatException, so this is false before any page.
	 */
	public boolean lastRequestOffsetIsInt() {
		try {
			Integer.parseInt(lastRequestOffset);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Throws NumberFormatException unless lastRequestOffsetIsInt() is true, so callers check that
	 * first.
	 */
	public int getLastRequestOffsetInt() {
		return Integer.parseInt(lastRequestOffset);
	}

	/**
	 * Stores the first-page JSON for load(url, params, bundle) to replay. If no first page has
	 * arrived, a null is stored, and the later load falls back to a network request.
	 */
	public void save(Bundle outState) {
		if (saveEnabled) {
			outState.putString(SAVED_INSTANCE_KEY, zeroOffsetResponse);
		} else {
			throw new RuntimeException("Save not enabled. Use feed.setSaveEnabled(true)");
		}
	}

	/**
	 * Returns the params object that later loads keep changing.
	 */
	public HeyzapRequestParams getLastParmas() {
		return this.lastParams;
	}

	@Override
	public FeedAdapter getFeedAdapter() {
		return this.feedAdapter;
	}
	
}
