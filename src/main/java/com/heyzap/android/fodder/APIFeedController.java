/*
 * Loads a feed from a REST endpoint and shows it in a FeedView. load() fetches JSON with
 * HeyzapRestClient and turns each element of the array named by streamName into a feedlette
 * through the factory. It keeps them in a list, then rebuilds the view's adapter from that list.
 * The factory, endpoint and request parameters must be set before load(). setFeedView links view
 * and controller both ways so later updates reach the view, and each state change goes to the
 * listener.
 */
package com.heyzap.android.fodder;

import android.content.Context;
import android.widget.AbsListView;

import com.heyzap.android.adapter.FeedAdapter;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class APIFeedController{

	private String endpoint;
	private HeyzapRequestParams requestParams;
	private FeedView feedView;
	private FeedletteFactory feedletteFactory;

	private List<Feedlette> feedlettes = new ArrayList<Feedlette>();
	private Context context;
	private State state = State.NOT_STARTED;
	private StateChangeListener stateChangeListener;
	private String streamName = "stream";
	private ResponseHandler responseHandler = null;

        public static int FLAG_LOADING = 1;
        public static int FLAG_LOADED = 2;
        public static int FLAG_FAILED = 4;
        public static int FLAG_MORE = 8;
	public enum State {
		/**
		 * Each state is a set of flag bits. LOADING_MORE is 1|8|2 = 11, so isLoading and isLoaded
		 * are both true. EMPTY_RESPONSE is 4|2 = 6, which is loaded but not loading.
		 */
		NOT_STARTED (0), LOADING (FLAG_LOADING), LOADED (FLAG_LOADED), EMPTY_RESPONSE (FLAG_FAILED | FLAG_LOADED),  FAILED (FLAG_FAILED),
		LOADING_MORE (FLAG_LOADING | FLAG_MORE | FLAG_LOADED), MORE_FAILED (FLAG_LOADED | FLAG_FAILED | FLAG_MORE);
		int stateFlags;
		private State(int stateFlags){
			this.stateFlags = stateFlags;
		}

		public boolean isLoading() {
			return (stateFlags & FLAG_LOADING) != 0;
		}

		public boolean isLoaded() {
			return (stateFlags & FLAG_LOADED) != 0;
		}


	}

	public APIFeedController(Context context){
		this.context = context;
	}

	/**
	 * Returns the endpoint from which JSON results will be fetched
	 */
	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * Sets the endpoint from which JSON results will be fetched
	 */
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setRequestParams(HeyzapRequestParams params) {
		requestParams = params;
	}

	public FeedView getFeedView() {
		return feedView;
	}

	public void setFeedView(FeedView feedView) {
		this.feedView = feedView;
		// The view must point back here before updateFeedView runs, because that method's guard
		// checks that the view's controller is this one.
		feedView.setFeedController(this);
		this.feedView.connectAdapter();
		this.feedView.clear();

		feedView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			    // Fires once the last item is within one of the visible end and a load has
			    // finished; first 10, 5 visible and 16 total gives 16 >= 16.
			    if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount &&
			            state == State.LOADED) {
					paginateNext();
			    }

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		// Fills the fresh view from any feedlettes loaded before it was attached.
		updateFeedView();

	}

	public void setStateChangeListener(StateChangeListener stateChangeListener) {
		this.stateChangeListener = stateChangeListener;
	}

	public void paginateNext(){

	}

	public FeedletteFactory getFeedletteFactory() {
		return feedletteFactory;
	}

	public void setFeedletteFactory(FeedletteFactory feedletteFactory) {
		this.feedletteFactory = feedletteFactory;
	}

	public void load(){
		setState(State.LOADING);
		Logger.log("getting", endpoint, requestParams);
		HeyzapRestClient.get(context, endpoint, requestParams, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.log("success called", response);
				// Both outcomes go to the optional response handler first; on success it gets the
				// raw response before any parsing.
				if (responseHandler != null) {
				    responseHandler.onSuccess(response);
				}
				try {
					JSONArray stream = response.getJSONArray(APIFeedController.this.streamName);
					int length = stream.length();
					for(int i = 0; i < length; i++){
					    // A bad element, or a null from the factory, skips only that element, and
					    // the rest still load.
					    try{
						Feedlette f = feedletteFactory.get(stream.getJSONObject(i));
						if (f != null) {
							// Items are appended to a list kept across calls, so a second load
							// adds to the first.
							feedlettes.add(f);
						}
					    }catch(org.json.heyzap.JSONException e){
						e.printStackTrace();
					    }
					}
					setState(State.LOADED);
					updateFeedView();
				} catch (org.json.heyzap.JSONException e) {
				    // If the named array is missing, the state stays LOADING and the view is not
				    // updated.
				    e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Logger.log("api request failed");
				if (responseHandler != null) {
				    responseHandler.onFailure(e);
				}
			    state = State.FAILED;
			    Logger.log("api request failed", e);
			    setState(State.FAILED);
			}
		});
	}

	/**
	 * Records the state and notifies the listener, if one is set, on every call, even when the
	 * state is unchanged.
	 */
	private void setState(State state){
		this.state = state;

		if(stateChangeListener!=null) stateChangeListener.onStateChange(state);
	}

        protected void updateFeedView(){
                Logger.log("update feed view called");
                // Does nothing with no view, no items, or a view that another controller has since
                // claimed.
                if(feedView != null && feedlettes.size() > 0 &&
                   feedView.getFeedController() == this){
                        Logger.log("updating feed view");
                        FeedAdapter adapter = feedView.getFeedAdapter();
                        // The adapter is cleared and refilled from the whole list, so no item
                        // appears twice.
                        adapter.clear();
                        for (Feedlette f : feedlettes) {
                                adapter.add(f);
                                // The index just added is the count minus one; for example, the
                                // third feedlette gets 2.
                                f.onNewPosition(adapter.getCount()-1);
                        }
                }
        }

    public interface ResponseHandler {
        public void onSuccess(JSONObject obj);

        public void onFailure(Throwable e);
    }

    public void setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public interface StateChangeListener {
        public void onStateChange(State state);
    }
}
