/*
 * Shows one stream item above its comments and lets the user comment, like, subscribe, delete or
 * report it. parseExtras turns the intent into comment-feed settings for "get_stream_comments"
 * (inverted, paginated, 50 per page) and creates the header view. Each feed response rebuilds
 * streamItem from its "stream_item" object and runs setupHeader again. Comments go through the
 * inherited form to "stream_comment". The like, subscription and delete actions post to the server
 * and, on success, update the shared streamItem and subscribed fields. getMenuOptions reads those
 * same fields when choosing which menu entries to show.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.CommentStreamFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.StreamItemHeaderWrapper;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class StreamDetails extends PostableFeed{
    /**
     * Set when a comment is posted; the next feed response then scrolls to the last row.
     */
    private boolean scrollToBottom;
    /**
     * Taken from the "streamId" extra, or from streamItem when that is present; it is sent as
     * stream_item_id by the comment, delete and subscription requests.
     */
    private int streamId;
    private StreamItemHeaderWrapper headerView;
    private StreamItem streamItem = null;
    /**
     * Holds the server's subscription state. It is set from a feed response's "unsubscribed" flag,
     * from a subscription change, and from a like or unlike.
     */
    private boolean subscribed;
    private ActionBarButton likeButton;
    /**
     * Request code given to login by the Like button and matched in onLoginComplete.
     */
    private static int ACTION_LOGIN_FOR_LIKE = 53;
    /**
     * Result set as soon as a delete starts; a successful delete replaces it with FEED_DIRTY.
     */
    public static int RESULT_REMOVED = 41;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Safe after super.onCreate, because the endpoint is read only when a comment is
        // submitted.
        setPostEndpoint("stream_comment");

        getRootView().setBackgroundDrawable(null);
        getRootView().setBackgroundColor(Color.WHITE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        HeyzapApplication.friendsTabLastRefresh.setToNow();

        // streamItem is set only if parseExtras found one in the extras; otherwise the header
        // waits for the first feed response.
        if(streamItem != null){
            setupHeader(streamItem);
            streamId = streamItem.getStreamId();
        }
    }

    public void setupHeader(final StreamItem streamItem){
        // headerView must already exist, and generateListHeaderView in parseExtras creates it.
        headerView.setStreamItem(streamItem);
        ActionBarView actionBar = this.getHeyzapActionBar();

        // A second call replaces the buttons instead of stacking another Like button.
        actionBar.clearActionButtons(); /*This can be called more than once, so drop the old buttons first.*/
        
		likeButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Like", 70);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.event("streamdetails-like-action-button-clicked");
				// A registered user's tap flips the current like state. Anyone else is sent to log
				// in, and onLoginComplete then likes the item.
				if(CurrentUser.isRegistered()){
					changeLikeStatus(!streamItem.isLikedByUser());
					return;
				} 
				
				login(ACTION_LOGIN_FOR_LIKE, String.format("Sign in to like %s'S %s", streamItem.getDisplayName(), streamItem.getStreamType()));
			}
		});
		actionBar.addToSectionRight(likeButton);
		
        TextView viewLikesButton = (TextView)findViewById(R.id.view_likes_button);
        viewLikesButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("stream_item_id", String.valueOf(streamItem.getStreamId()));
                params.putString("subscribe", "true");
                
                // Opens UserFeed on "get_stream_likes" for this item, with a title and empty text
                // built from the item's owner and type.
                Intent playersIntent = new Intent(StreamDetails.this, UserFeed.class);
                playersIntent.putExtra("sourceUrl", "get_stream_likes");
                playersIntent.putExtra("streamObjectName", "users");
                playersIntent.putExtra("title", String.format("People who like %s's %s", streamItem.getDisplayName(), streamItem.getStreamType()));
                playersIntent.putExtra("params", params);
                playersIntent.putExtra("emptyStateText", String.format("Be the first to like %s's %s", streamItem.getDisplayName(), streamItem.getStreamType()));
                startActivity(playersIntent);
            }
        });
        // This must come after likeButton is created, because updateLikes sets its label.
        updateLikes();
    }

    public View generateListHeaderView(){
        // Created once, so repeated calls hand back the same header.
        if(headerView == null){
            headerView = new StreamItemHeaderWrapper(this);
        }
        return headerView;
    }

    public void parseExtras(Bundle extras){
        super.parseExtras(extras);
        generateListHeaderView();

        // getInt gives 0 when "streamId" is absent; a parcelled streamItem overrides it.
        streamId = extras.getInt("streamId");
        streamItem = (StreamItem)extras.getParcelable("streamItem");
        if(streamItem != null){
            streamId = streamItem.getStreamId();
        }
        webFeedViewParams.urlParams.put("inverted", "true");
        webFeedViewParams.urlParams.put("paginated", "true");
        webFeedViewParams.urlParams.put("stream_item_id", String.valueOf(streamId));
        webFeedViewParams.endpoint = "get_stream_comments";
        webFeedViewParams.itemsPerPage = 50;
        webFeedViewParams.moreText = "Load older comments...";
        webFeedViewParams.startAtBottom = false;
        webFeedViewParams.invertFeed = true;
        webFeedViewParams.feedletteClass = CommentStreamFeedlette.class;
        webFeedViewParams.streamObjectName = "comments";
        // Only fills the empty text when the extras read by super.parseExtras have not set one.
        if(webFeedViewParams.emptyText == null){
        	webFeedViewParams.emptyText = "No comments yet, add one!";
        }
        webFeedViewParams.onResponseListener = new WebFeedView.OnResponseListener() {
            public void onResponse(JSONObject response) {
                // A null response skips the header update, but the scroll below still runs.
                if(response != null){
                    try {
                        Logger.log("onresponselistener", response);
                        // getJSONObject throws when "stream_item" is missing. The exception is
                        // swallowed, so the header keeps its last state, and subscribed changes
                        // only when the response has "unsubscribed".
                        JSONObject jobj = response.getJSONObject("stream_item");
                        streamItem = StreamItem.fromJSON(jobj);
                        setupHeader(streamItem);
                        if(response.has("unsubscribed")){
                            subscribed = !response.getBoolean("unsubscribed");
                        }
                        updateSubscribedVisibility();
                    } catch (JSONException e) {
                    }
                }
                if(scrollToBottom){
                    // The 150 ms delay lets the reloaded rows settle before selecting the last
                    // one; with 12 rows it selects index 11.
                    feed.postDelayed(new Runnable() {
                        public void run() {
                            feed.setSelection(feed.getCount() - 1);
                        }
                    }, 150);
                }
            }
        };
    }
    @Override
    public HeyzapRequestParams getPostParams(String message){
        HeyzapRequestParams params = super.getPostParams(message);
        params.put("stream_item_id", String.valueOf(streamId));
        // onDelete also builds its params here, with an empty message, so a delete sets this flag
        // too.
        scrollToBottom = true;
        return params;
    }
    
    @Override
	public void onLoginComplete(int requestCode, int resultCode) {
		if(requestCode == ACTION_LOGIN_FOR_LIKE){
			// Any return from the like login leads to liking, since resultCode is not consulted.
			changeLikeStatus(true);
		}
	}

    public void onDelete(){
        // Set before the request, so if the activity closes before success the caller still gets
        // RESULT_REMOVED.
        setResult(RESULT_REMOVED);
        HeyzapRestClient.post(this, "delete_stream_obj", getPostParams(""), new HeyzapResponseHandler(){
                public void onSuccess(JSONObject response) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("stream_type", streamItem.getStreamType());
                    Analytics.event("stream-obj-delete-success", params);
                    setResult(HeyzapActivity.FEED_DIRTY);
                    finish();
                }
            }.setLoadingText(this, "Deleting..."));
    }

    public void onReportStreamItem() {
        // Built on the header's context and given the current streamItem.
        ReportDialog reportDialog = new ReportDialog(headerView.getContext(), streamItem);
        reportDialog.show();
    }

    public void onSubscribe() {
        onSubscriptionChange(true);
    }

    public void onUnsubscribe() {
        onSubscriptionChange(false);
    }
    
    

	/**
	 * The View argument lets this act as a click handler; the view itself is not used.
	 */
	public void onUnsubscribe(View view) {
		onSubscriptionChange(false);
	}

	public void onSubscriptionChange(boolean subscribe) {
        // A final copy, so the anonymous handler can record the requested state.
        final boolean sub = subscribe;
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("stream_item_id", String.valueOf(streamId));
        // Both directions use "stream_item_unsubscribe". Only a subscribe adds "subscribe"="true",
        // and the absence of that flag means unsubscribe.
        if(subscribe){
            params.put("subscribe", "true");
        }
        HeyzapRestClient.post(this, "stream_item_unsubscribe", params, new HeyzapResponseHandler(){
                public void onSuccess(JSONObject response) {
                    subscribed = sub;
                    updateSubscribedVisibility();
                }
            }.setLoadingText(this, "Updating subscription..."));

        // The analytics event fires as soon as the request is sent, whether or not it succeeds.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("subscribe-switched-on", String.valueOf(subscribe));
        properties.put("stream-item-type", streamItem.getStreamType());
        Analytics.event("stream-details-subscription-change", properties);
    }

    public void updateSubscribedVisibility(){
        setSubscribed(subscribed);
    }
    
    public void setSubscribed(boolean subscribe){
    	// Shows or hides the subscribed marker in the layout to match the flag.
    	findViewById(R.id.subscribed).setVisibility(subscribe ? View.VISIBLE : View.GONE);
    }

    private void changeLikeStatus(final boolean likeEnabled){
        // The button stays disabled until onFinish, which runs after success or failure, so quick
        // taps cannot send two requests.
        likeButton.setClickable(false);     
        HeyzapRequestParams params = new HeyzapRequestParams("stream_item_id", String.valueOf(streamItem.getStreamId()));
        HeyzapRestClient.post(this, likeEnabled ? "stream_like" : "stream_unlike", params,
                new HeyzapResponseHandler(){
                    public void onSuccess(JSONObject response) {
                        if(likeEnabled){
                            streamItem.markLiked();
                        }else{
                            streamItem.markUnliked();
                        }
                        // Liking also subscribes and unliking unsubscribes, matching the
                        // server-side change the local flag mirrors here.
                        subscribed = likeEnabled;
                        updateLikes();
                        updateSubscribedVisibility();
                    }
                    
                    @Override
                    public void onFailure(Throwable e) {
                        Toast.makeText(StreamDetails.this, "Couldn't save your like, try again!", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        likeButton.setClickable(true);

                    }
                });
    }

    private void updateLikes(){
        TextView viewLikesButton = (TextView)findViewById(R.id.view_likes_button);
       
        // With a count of 1 the text reads "1 person likes this", and with 3 it reads "3 people
        // like this"; at 0 the container below is hidden.
        viewLikesButton.setText(String.format("%d %s %s this", 
            streamItem.getLikeCount(), 
            streamItem.getLikeCount() == 1 ? "person" : "people",
            streamItem.getLikeCount() == 1 ? "likes" : "like"));

        if(streamItem.isLikedByUser()){
        	likeButton.setText("Unlike");
        }else{
        	likeButton.setText("Like");
        }

        if(streamItem.getLikeCount() > 0){
            findViewById(R.id.like_container).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.like_container).setVisibility(View.GONE);
        }
    }

    @Override
    public int getMenuOptions(){
        int opts = 32776;
        if(CurrentUser.isRegistered()){
            // Only registered users see a subscription entry, and it offers the opposite of the
            // current state.
            opts |= subscribed ? MENU_UNSUBSCRIBE : MENU_SUBSCRIBE;
        }
        // Delete appears for the item's owner, or for the poster of a wall_post. CurrentUser.get()
        // is used here only after isRegistered() has passed.
        if(CurrentUser.isRegistered() && streamItem != null && (streamItem.getUserName().equals(CurrentUser.get().getUsername()) ||
                (streamItem.getStreamType().equals("wall_post") && streamItem.getPosterUserName().equals(CurrentUser.get().getUsername())))){
            opts |= MENU_DELETE;
        }
        // These options are added on top of the base class's options, never in place of them.
        return super.getMenuOptions() | opts;
    }
}
