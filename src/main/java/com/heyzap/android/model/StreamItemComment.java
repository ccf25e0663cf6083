/*
 * Represents one comment on a stream item, including threaded replies, and sends new comments to
 * the server. A comment is either loaded from server JSON through loadJson, which marks it posted,
 * or built locally from text and a stream item id or a parent comment, then checked with validate
 * and sent with post. post fills the same object from the server's "comment" reply and then
 * notifies the listener set through setPostResponseListener, so the listener must be set before
 * the response arrives. Like state and counts are only changed locally here.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class StreamItemComment extends Model implements ReportDialog.ReportableItem{
	
	private String message;
	private String title;
	private ActorObject anchor;
	private Integer parentCommentId;
	private int streamCommentId;
	private int streamItemId;
	/**
	 * Receives the outcome of post; may be null, in which case results are only logged.
	 */
	private Model.OnPostResponseListener postResponseListener;
    private boolean deleted = false;
    private boolean userLikes = false;
    private int likeCount = 0;
    private int position;
    private String createdAt;
    /**
     * Starts as "just now" so getTimeAgo only falls back to createdAt when the value is set to
     * null explicitly.
     */
    private String timeAgo = "just now";
    /**
     * Child comments; the list object itself is exposed by getReplies, so callers add to it
     * directly.
     */
    private ArrayList<StreamItemComment> replies = new ArrayList<StreamItemComment>();
    /**
     * Guards post from sending an already stored comment; only loadJson sets it true.
     */
    private boolean posted = false;
	private SmartImage userIcon;
    private String creatorUsername;
    private boolean showReplyText = true;

	
	public StreamItemComment(StreamItemComment streamComment, String text) {
		postResponseListener = null;
		this.message = text;
		// A reply records only the parent's id, so post sends "parent_id" and no stream item id.
		this.setParentCommentId(streamComment.getId());
	}

	public StreamItemComment(Integer streamItemId, String message) {
		postResponseListener = null;
		this.message = message;
		this.streamItemId = streamItemId;
		this.posted = false;
	}
	
	public StreamItemComment() {
		postResponseListener = null;
		posted = false;
	}

	public StreamItemComment(JSONObject commentData) throws JSONException {
		postResponseListener = null;
		loadJson(commentData);
	}
	
	public void loadJson(JSONObject commentData) throws JSONException{
        // A missing "id" leaves the id as 0; "message", "time_ago", "likes", "position" and
        // "title" are required and throw when absent.
        this.streamCommentId = commentData.optInt("id", 0);
        this.message = commentData.getString("message");
        this.timeAgo = commentData.getString("time_ago");
        // An explicit JSON null keeps the current like flag instead of failing on getBoolean.
        if (commentData.has("user_likes") && !commentData.isNull("user_likes")) {
            this.userLikes = commentData.getBoolean("user_likes");	
        }
        this.likeCount = commentData.getInt("likes");
        this.position = commentData.getInt("position");
        if (commentData.has("creator_username")) {
        	this.creatorUsername = commentData.getString("creator_username");
        }
        // Only a real, non-null parent id is stored, leaving top-level comments with a null
        // parent.
        if (commentData.has("parent_id") && !commentData.isNull("parent_id")) {
            this.parentCommentId = commentData.optInt("parent_id");
        }
        this.setTitle(commentData.getString("title"));

        try {
            this.setAnchor(new ActorObject(commentData.getJSONObject("anchor")));
        } catch (ActorObject.ActorObjectException e) {
            // A bad anchor surfaces as an unchecked exception, not a JSONException, so JSON error
            // handlers don't catch it.
            throw new RuntimeException("invalid anchor");
        }
        
        // Reply text is shown unless the server sends "show_reply" as false.
        this.showReplyText = commentData.optBoolean("show_reply", true);
        
        // Set last, so a comment counts as posted only after every field above parsed.
        this.posted = true;
	}
	
	public boolean getShowReplyText() {
		return this.showReplyText;
	}
	
	public boolean hasReplies() {
		// True as soon as anything is added to the list returned by getReplies.
		return replies.size() > 0;
	}
	
	public void setUserLikes(boolean userLikes) {
		this.userLikes = userLikes;
	}
	
	public boolean getUserLikes() {
		return userLikes;
	}
	
	public ArrayList<StreamItemComment> getReplies(){
		return replies;
	}
	

	/**
	 * Builds a display-only comment for the current user so it can be shown before the server
	 * replies; it is not posted and has id 0 and no stream item id.
	 */
	public static StreamItemComment createLocalComment(String message) {
        StreamItemComment comment = new StreamItemComment();
        comment.setMessage(message);
        // The title is HTML with an app-scheme link to the current user's profile;
        // CurrentUser.get() must be non-null here.
        comment.setTitle(String.format("<b><a href=\"heyzap://user/%s\">%s</a></b>", CurrentUser.get().getUsername(), CurrentUser.get().getDisplayName()));
        comment.setTimeAgo("Just now");
        // Setting the icon explicitly makes getUserIcon skip the anchor lookup.
        comment.setUserIcon(CurrentUser.get().getSmallStreamIcon());
        comment.setAnchor(new ActorObject(ActorObject.ActorType.USER, CurrentUser.get(), "user"));
        return comment;
	}
	
	
	/**
	 * Private Integer overload used by the reply constructor; the public overload below takes an
	 * int.
	 */
	private void setParentCommentId(Integer parentCommentId) {
		this.parentCommentId = parentCommentId;
	}

	public boolean isPosted() {
		return posted;
	}

	public String getMessage(){
		return message;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public Integer getLikes() {
		return likeCount;
	}
	
	public boolean isLiked() {
		return userLikes;
	}
	
	public int getId() {
		return streamCommentId;
	}
	
	public Integer getPosition(){
		return this.position;
	}
	
    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }
    
    public String getTimeAgo() {
        // Falls back to a relative time from createdAt only when timeAgo is null.
        return timeAgo == null ? Utils.getRelativeTime(createdAt) : timeAgo;
    }

	public static boolean validate(String message) {
	    // Checks run in order and only the first failure shows a toast: not logged in, then
	    // offline, then a blank message after trimming.
	    if (CurrentUser.get() == null) {
	        Toast.makeText(HeyzapApplication.getContext(), "You must be logged in to leave comments.", Toast.LENGTH_LONG).show();
	    } else if (!Utils.isNetworkAvailable()) {
            Toast.makeText(HeyzapApplication.getContext(), "You need to be connected to the internet.", Toast.LENGTH_SHORT).show();
	    } else if (message.trim().length() == 0) {
	    	Toast.makeText(HeyzapApplication.getContext(), "You forgot to fill in a message", Toast.LENGTH_LONG).show();
	    } else {
	    	return true;
	    }
		return false;
	}
	
	public void post(Context c) {
		// posted stays false until the server reply is loaded, so a second call before that sends
		// another request.
		if(!posted){
			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("message", this.message);
			
			// Replies are addressed by parent id only; top-level comments by stream item id.
			if(getParentCommentId() != null) {
				params.put("parent_id", String.valueOf(this.getParentCommentId()));
			} else {
				params.put("stream_item_id", String.valueOf(this.streamItemId));				
			}
			
			Logger.log("Morgan", "in post");
			
			if (getParentCommentId() != null){
				HashMap<String, String> aParams = new HashMap<String, String>();
				// Sent with an empty parameter map, only for threaded replies.
				Analytics.event("stream-details-threaded-comment-submitted", aParams);
			} 
			
			HeyzapResponseHandler response_handler = new HeyzapResponseHandler(){

				@Override
				public void onSuccess(JSONObject response) {
					try {
						// Refills this same object from the reply, which sets posted to true and
						// takes the server's id, title and anchor.
						StreamItemComment.this.loadJson(response.getJSONObject("comment"));
						Logger.log("Morgan", "response handler", postResponseListener);
						if (postResponseListener != null){
							postResponseListener.onSuccess(StreamItemComment.this);
						}
					} catch (JSONException e) {
						// A malformed reply is only logged; the listener is not told of success or
						// failure in this case.
						Logger.log("Morgan fail", e);
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Logger.log("Morgan", "on fail post", e);
					if (postResponseListener != null){
						// Network or server failures reach the listener with this comment so the
						// caller can retry or remove it.
						postResponseListener.onFailure(StreamItemComment.this);
					}
				}
				
			};
			
			HeyzapRestClient.post(c, "/in_game_api/comments/new", params, response_handler);
		}
	}
	
	public void setPostResponseListener(Model.OnPostResponseListener listener) {
		postResponseListener = listener;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void decrementLikeCount() {
		// Local count only; nothing is sent to the server and the value can drop below zero.
		this.likeCount -= 1;
		
	}

	public void incrementLikeCount() {
		this.likeCount += 1;
		
	}

	public ActorObject getAnchor() {
		return this.anchor;
	}

	public SmartImage getUserIcon(Context context) {
		// Prefers an icon set explicitly, then the anchor's small stream icon, else null.
		return userIcon == null ? 
			((anchor == null) ? null : anchor.getSmallStreamIcon(context)) : userIcon;
	}
	
    public void setUserIcon(SmartImage userIcon) {
        this.userIcon = userIcon;
    }

	public void setAnchor(ActorObject anchor) {
		this.anchor = anchor;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getParentCommentId() {
		return parentCommentId;
	}

	public void setParentCommentId(int parentCommentId) {
		this.parentCommentId = parentCommentId;
	}
	
	public void setStreamItemId(int id) {
		this.streamItemId = id;
	}
	
	public String getCreatorUsername() {
		return creatorUsername;
	}

	public boolean isOwned() {
		// True only for a registered current user whose username equals the comment's creator
		// username; comments without a creator name are never owned.
		return CurrentUser.isRegistered() && getCreatorUsername() != null && getCreatorUsername().equals(CurrentUser.get().getUsername());
	}

	@Override
	public String getUsernameThatCreatedItem() {
		return this.getCreatorUsername();
	}

	@Override
	public String getItemId() {
		// The id is 0 for a comment that has not been loaded from the server.
		return String.valueOf(this.getId());
	}

	@Override
	public String getItemIdName() {
		return "stream_item_comment_id";
	}
	
	public void setShowReplyText(boolean shouldShow){
		this.showReplyText = shouldShow;
	}
}
