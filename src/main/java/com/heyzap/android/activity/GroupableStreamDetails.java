/*
 * Shows a single grouped stream post above its comment thread. onCreate sets the layout, then
 * builds the ViewHolder, configures how feed rows are created, and calls loadStreamItem, which
 * gets the post from the intent through ModelCache or a details request. Only after the post
 * arrives does the callback wire up comment submission, add the post, faces and likers headers,
 * and start the comments request. Until then streamItem is null, and the menu, delete, report and
 * subscription handlers all read that stored post.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.GroupableCommentStreamFeedlette;
import com.heyzap.android.feedlette.GroupableCommentStreamOwnedFeedlette;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.feedlette.groupedstream.DetailsHeaderRow;
import com.heyzap.android.feedlette.groupedstream.EditReplyFeedlette;
import com.heyzap.android.feedlette.groupedstream.LikersRow;
import com.heyzap.android.feedlette.groupedstream.SeeAllCommentsFeedlette;
import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.GroupableStreamItem;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.model.StreamItemComment;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.GenericCallback;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupableStreamDetails extends HeyzapActivity {
	private ViewHolder holder;
    /**
     * Set from the comment_ids query parameter of a data URI. When it is set, the comment editor
     * is hidden, and the comments request is limited to these ids with load-more turned off.
     */
    private String commentIds = null;
    /**
     * Created only when the post has at least one like at load time. refreshLikeCount does nothing
     * while this is null, so a post loaded with zero likes never gets this row.
     */
    protected LikersRow likersRow = null;

    /**
     * Null until loadStreamItem delivers the post, either from ModelCache or from the details
     * response.
     */
    private GroupableStreamItem streamItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupable_stream_details);
        showHeaderBar();

        // ViewHolder looks up its views in its field initializers, so it has to be built after
        // setContentView, or feed and editComment would be null.
        holder = new ViewHolder();

        holder.feed.setItemsCanFocus(true);
        holder.feed.setDividerHeight(0);
        holder.feed.setDivider(null);        
        // Tapping the empty-comments placeholder either focuses the reply box or sends a
        // signed-out user to login.
        holder.feed.setEmptyLoadedResource(R.layout.groupable_comment_empty_state, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusReplyOrLogin();
			}
        });

        // Called when an inline reply editor row creates a reply. The new row is spliced into the
        // adapter rather than the whole feed being reloaded.
        final EditReplyFeedlette.OnReplyCreatedListener replyCreatedCallback = new EditReplyFeedlette.OnReplyCreatedListener() {
            @Override
            public void onReplyCreated(EditReplyFeedlette source, GroupableCommentStreamFeedlette created) {

                // The reply takes the editor's own index, so it appears just above the editor. For
                // example, an editor at index 3 puts the reply at 3 and shifts the editor to 4.
                int index = holder.feed.getFeedAdapter().getPosition(source);
                holder.feed.getFeedAdapter().insert(created, index);

                holder.feed.removeEmptyLoadedFeedlette();
                Logger.log("bbb setting feed adapter and position", holder.feed.getAdapter() == null, index);
                // The inserted row is given the adapter and its index by hand, because insert
                // alone does not tell it where it sits.
                created.setFeedAdapter(holder.feed.getFeedAdapter());

                created.onNewPosition(index);
            }
        };

        // Picks a row type from each comment JSON object: a reply editor, a "see all comments"
        // link, or a comment. An exception thrown while building the row makes the factory return
        // null.
        holder.feed.setFeedletteFactory(new FeedletteFactory() {
            @Override
            public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse, Feedlette previousItem) {
                Feedlette feedlette;
                try {
                    if ("reply".equals(jobj.optString("action"))) {
                        feedlette = new EditReplyFeedlette(jobj);
                        ((EditReplyFeedlette) feedlette).setReplyCreatedCallback(replyCreatedCallback);
                    } else if (jobj.optString("action").equals("see_all_comments")) {
                    	feedlette = new SeeAllCommentsFeedlette(jobj);
                    } else {
                        // The owned variant is used when the post sits on the current user's own
                        // wall. This reads the streamItem field, which is set before
                        // holder.feed.load starts the comments request.
                        if (CurrentUser.isRegistered() && streamItem.getWallUsername() != null && CurrentUser.get().getUsername().equals(streamItem.getWallUsername()))
                        	feedlette = new GroupableCommentStreamOwnedFeedlette(jobj);
                        else
                        	feedlette = new GroupableCommentStreamFeedlette(jobj);
                    }

                } catch (JSONException e) {
                    feedlette = null;
                }
                return feedlette;
            }
        });

        // Everything that needs the post is set up here. On a cache hit this runs synchronously
        // inside onCreate, and otherwise it runs later from the network response.
        loadStreamItem(new GenericCallback<GroupableStreamItem>() {
        	
			@Override
			public void call(final GroupableStreamItem streamItem) {
				GroupableStreamDetails.this.streamItem = streamItem;
				

                holder.editComment.showSubmitButton("Submit");
                holder.editComment.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
                    @Override
                    public void onSubmit(TextView v) {
                        String message = v.getText().toString();
                        // Invalid messages are dropped without feedback. Valid ones are shown at
                        // once as a local comment tied to this post's getId.
                        if (StreamItemComment.validate(message)) {
                            StreamItemComment streamComment = StreamItemComment.createLocalComment(message);
                            streamComment.setStreamItemId(streamItem.getId());
                            GroupableCommentStreamFeedlette feedlette = new GroupableCommentStreamFeedlette(streamComment, true);

                            // Scrolls to the first row below the header views and clears the box
                            // before inserting, so the new comment is visible.
                            holder.feed.setSelectionAfterHeaderView();
                            v.setText("");

                            // Index 0 puts the new comment at the top of the rows, directly under
                            // the header views. The empty-state row is then removed.
                            holder.feed.getFeedAdapter().insert(feedlette, 0);


                            holder.feed.removeEmptyLoadedFeedlette();


                        }

                    }
                });

                try {
					// Renders the post itself as the first header view. If the post JSON cannot be
					// rendered, the screen shows a toast and closes, and none of the later setup
					// runs.
					View v = new GroupedStreamFeedlette(streamItem).renderHelper(null, GroupableStreamDetails.this, null, true);
					v.setPadding(0, Utils.getScaledSize(10), 0, Utils.getScaledSize(4));
	                holder.feed.addHeaderView(v);
		    	} catch (JSONException itemError) {
		    		Toast.makeText(GroupableStreamDetails.this, "could not load item", Toast.LENGTH_LONG).show();
		    		finish();
		    		return;
		    	}
				
				
				// now add a header view for resonses

                LinearLayout commentsHeaderLinearLayout = new LinearLayout(GroupableStreamDetails.this);
                commentsHeaderLinearLayout.setOrientation(LinearLayout.VERTICAL);

                FrameLayout facesWrapper = new FrameLayout(GroupableStreamDetails.this);
                // The frame is at least 63 scaled pixels tall. The faces row is anchored to the
                // bottom, and the up-arrow sits at the top right, padded 70 scaled pixels from the
                // edge.
                facesWrapper.setMinimumHeight(Utils.getScaledSize(63));
                final DetailsHeaderRow commentsHeader = new DetailsHeaderRow(GroupableStreamDetails.this);
                FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                facesWrapper.addView(commentsHeader, wrapperParams);


                ImageView triangle = new ImageView(GroupableStreamDetails.this);
                triangle.setImageResource(R.drawable.grouped_stream_up_arrow);
                triangle.setPadding(0, 0, Utils.getScaledSize(70), 0);

                FrameLayout.LayoutParams triangleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
                facesWrapper.addView(triangle, triangleParams);

                commentsHeaderLinearLayout.addView(facesWrapper);

                Logger.log("bbb likes count", streamItem.getLikes());
                // The likers row is added only for a positive like count. A tap logs the count and
                // stream type, then hands off to the post's own likers listener.
                if (GroupableStreamDetails.this.streamItem.getLikes() > 0) {
                    likersRow = new LikersRow(GroupableStreamDetails.this);
                    likersRow.setLikeCount(streamItem.getLikes());

                    likersRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("like_count", String.valueOf(GroupableStreamDetails.this.streamItem.getLikes()));
                            params.put("stream_type", GroupableStreamDetails.this.streamItem.getStreamType());
                            Analytics.event("stream-people-who-like-this", params);

                            streamItem.getLikersClickListener().onClick(v);
                        }
                    });

                    commentsHeaderLinearLayout.addView(likersRow);
                }

                holder.feed.addHeaderView(commentsHeaderLinearLayout);


				// The comments request uses getId. The filter on comment_ids applies only when the
				// activity was opened from a URI carrying them.
				HeyzapRequestParams params = new HeyzapRequestParams();
				params.put("stream_item_id", String.valueOf(streamItem.getId()));			
                if (GroupableStreamDetails.this.commentIds != null) {
                    params.put("comment_ids", GroupableStreamDetails.this.commentIds);
                    GroupableStreamDetails.this.holder.feed.setDoNotShowLoadMore(true);
                }

                holder.feed.load("/in_game_api/comments/index", params);
                holder.feed.setStreamObjectName("comments");
                // Each comments response may also carry the faces for the header and the
                // subscription state. The subscription state arrives as "unsubscribed", so the
                // stored value is its negation. A field that fails to parse is only logged.
                holder.feed.setOnResponseListener(new WebFeedView.OnResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("bbb custom onsuccess");
                        if(response.has("faces")){
                            Logger.log("bbb has faces");
                            try {
                                commentsHeader.setFaces(response.getJSONArray("faces"));
                            } catch (JSONException e) {
                                Logger.log("bbb faces json exception", e);

                                e.printStackTrace();
                            }
                        }
                        if(response.has("unsubscribed")){
                            try {
                                Logger.log("bbb set subscribed", !response.getBoolean("unsubscribed"));
                                streamItem.setSubscribed(!response.getBoolean("unsubscribed") ? true : false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


			}
        });



    }

    /**
     * Signed-out users get the login splash with a comment prompt, started with request code 99.
     * Signed-in users go straight to the reply box.
     */
    public void focusReplyOrLogin() {
        if (CurrentUser.isRegistered()) {
            focusReply();
        } else {
            Intent popup = new Intent(this, LoginSignupSplash.class);
            popup.putExtra("cta", "Sign in to Comment");
            this.startActivityForResult(popup, 99);
        }
    }

    /**
     * Expands the comment box into a full-width multi-line editor with a send action, and puts the
     * cursor after any text already typed.
     */
    public void focusReply() {
    	holder.editComment.setFillParent();
    	holder.editComment.setMultiLine();
    	holder.editComment.focus();
    	holder.editComment.setImeOptions(EditorInfo.IME_ACTION_SEND);
    	holder.editComment.capitalizeSentences();
        holder.editComment.setCursorVisible(true);
        holder.editComment.setCursorAtEnd();
    }

    public void loadStreamItem(final GenericCallback<GroupableStreamItem> callback) {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        Uri uri = intent.getData();

        HeyzapRequestParams params = new HeyzapRequestParams();

        // Opened from a URI: the first path segment is sent as stream_obj_id. For example, a path
        // of /123 sends "123".
        if (intent.getData() != null) {

            try {
                // getQueryParameter throws UnsupportedOperationException for an opaque URI.
                // Catching it leaves commentIds unset, so the full comment thread loads.
                String cIds = uri.getQueryParameter("comment_ids");
                if (cIds != null) {
                    commentIds = cIds;
                    // Guarded because holder may not be built yet. In onCreate it already exists,
                    // so the comment box is hidden when specific comments are requested.
                    if (holder != null && holder.editComment != null) {
                        holder.editComment.setVisibility(View.GONE);
                    }
                }
            } catch (UnsupportedOperationException e) {

            }

            String streamObjId = uri.getPathSegments().get(0);
            params.put("stream_obj_id", streamObjId);
        } else {
            // Opened with extras: a cached post skips the network entirely and returns straight
            // away. A cache miss falls back to requesting by id.
            if (extras.containsKey("streamItemId")) {
                int streamItemId = extras.getInt("streamItemId");
                Logger.log("bbb stream item id", streamItemId);
                GroupableStreamItem streamItem = ModelCache.getGroupableStreamItem(streamItemId);
                if (streamItem != null) {

                    callback.call(streamItem);
                    return;
                }

                params.put("stream_obj_id", String.valueOf(streamItemId));
            } else {
                // Without an id, the post is looked up by the other user's name and the game
                // package instead.
                params.put("other_username", extras.getString("other_username"));
                params.put("game_package", extras.getString("game_package"));
                showPublicWarning = true;
            }
        }
        HeyzapRestClient.get(this, "/in_game_api/grouped_stream/groupable_stream_item_details_v2", params, new HeyzapResponseHandler() {


            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Takes the first entry of "stream". The name streamItem here refers to the
                    // field. If "stream" is absent, the field keeps its current value, and if that
                    // is null the user sees a toast and the screen closes.
                    if (response.has("stream")) {
                        JSONArray stream = response.getJSONArray("stream");
                        JSONObject item = stream.getJSONObject(0);
                        streamItem = GroupableStreamItem.createOrUpdate(null, item);
                    }

                    if (streamItem == null) {
                        Toast.makeText(GroupableStreamDetails.this, "Could not find this post. Maybe it was deleted.", Toast.LENGTH_SHORT).show();
                        GroupableStreamDetails.this.finish();
                    } else {
                        callback.call(streamItem);
                    }

                } catch (JSONException e) {
                    // On a JSON or actor parse error the exception is only printed. The callback
                    // is not called, so the screen stays without the post or its comments.
                    e.printStackTrace();
                } catch (ActorObject.ActorObjectException e) {
                    e.printStackTrace();
                }


            }
        });

    }

    @Override
    public int getMenuOptions(){
        // Before the post loads, only refresh is offered. Afterwards, registered users also get
        // report and delete when the post allows them, plus exactly one of subscribe or
        // unsubscribe, chosen by the current state.
        int myItems = MENU_REFRESH;
        if(streamItem != null){
            if(CurrentUser.isRegistered() && streamItem.isReportable()){
                myItems |= MENU_REPORT_STREAM_ITEM;
            }
            if(CurrentUser.isRegistered()){
                myItems |= streamItem.getSubscribed() ? MENU_UNSUBSCRIBE : MENU_SUBSCRIBE;
            }
            if(CurrentUser.isRegistered() && streamItem.isDeletable()){
                myItems |= MENU_DELETE;
            }
        }
        return super.getMenuOptions() | myItems;
    }


    /**
     * Delete uses getItemId, whereas the comments request uses getId.
     */
    public HeyzapRequestParams getPostParams(String message){
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("message", message);
        params.put("stream_item_id", String.valueOf(streamItem.getItemId()));
        return params;
    }

    @Override
    public void onDelete(){
        Logger.log("bbb onDelete", getPostParams(""));

        // On a successful delete the result is set to FEED_DIRTY so the caller can reload, and the
        // activity closes.
        HeyzapRestClient.post(this,"delete_stream_obj", getPostParams(""), new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                HashMap<String, String> params = new HashMap<String, String>();

                Logger.log("bbb streamitem null?", streamItem == null, response);
                if(streamItem != null){

                    params.put("stream_type", streamItem.getStreamType());
                }
                Analytics.event("stream-obj-delete-success", params);
                GroupableStreamDetails.this.setResult(FEED_DIRTY);
                GroupableStreamDetails.this.finish();
            }
        }.setLoadingText(this, "Deleting...")
        );
    }

    @Override
    public void onReportStreamItem(){
        new ReportDialog(this, streamItem).show();
    }

    @Override
    public void onSubscribe(){
        onSubscriptionChange(true);
    }

    @Override
    public void onUnsubscribe(){
        onSubscriptionChange(false);
    }

    /**
     * Overload with a View parameter, so a view click handler can call it. It behaves the same as
     * the menu version.
     */
    public void onUnsubscribe(View v){
      onSubscriptionChange(false);
    }

    /**
     * Both directions post to the same endpoint. The "subscribe" flag is sent only when
     * subscribing, and its absence means unsubscribe.
     */
    public void onSubscriptionChange(final boolean subscribe){
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("stream_item_id", String.valueOf(streamItem.getItemId()));
        if(subscribe){
          params.put("subscribe", "true");
        }

        HeyzapRestClient.post(this,"stream_item_unsubscribe", params, new HeyzapResponseHandler() {
          @Override
          public void onSuccess(JSONObject response) {
              // Local state and the toast change only after the server confirms.
              streamItem.setSubscribed(subscribe);
              updateSubscribedVisibility();
          }
        }.setLoadingText(this, "Updating subscription...")
        );
        // The analytics event fires as soon as the request is sent, whether or not it later
        // succeeds.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("subscribe-switched-on", String.valueOf(subscribe));
        if(streamItem != null){
            properties.put("stream-item-type", streamItem.getStreamType());
        }
        Analytics.event("stream-details-subscription-change", properties);
    }

    public void updateSubscribedVisibility(){
        setSubscribed(streamItem.getSubscribed());
    }

    /**
     * Only shows a toast. No view is shown or hidden here.
     */
    public void setSubscribed(boolean subscribe){
      Toast.makeText(this, subscribe ? "You are now subscribed" : "You are not subscribed", Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the likers row from the stored post, for example after a like changes elsewhere. It
     * skips the update when either the row or the post is missing.
     */
    public void refreshLikeCount() {
        if (likersRow == null)
            return;

        if (streamItem == null)
            return;

        likersRow.setLikeCount(streamItem.getLikes());
    }

    @Override
    public void onRefresh() {
        // Reloads the comments from scratch, then syncs the like count.
        if (holder != null && holder.feed != null)
            holder.feed.clearAndReload();

        refreshLikeCount();
    }

    @Override
    public void onResume () {
    	super.onResume();
    	// Redraws the existing rows without a network request, then syncs the like count.
    	if (holder != null && holder.feed != null && holder.feed.getFeedAdapter() != null)
    		holder.feed.getFeedAdapter().notifyDataSetChanged();

        refreshLikeCount();
    }

    public ViewHolder getHolder() {
        return holder;
    }

    private boolean showPublicWarning;
    /**
     * Inner class, so findViewById runs against this activity when the holder is constructed.
     */
    public class ViewHolder {
        public DetailsHeaderRow detailsHeader;
    	public WebFeedView feed = (WebFeedView) findViewById(R.id.feed);
        public HeyzapEditText editComment = (HeyzapEditText) findViewById(R.id.edit_comment);
    }
}
