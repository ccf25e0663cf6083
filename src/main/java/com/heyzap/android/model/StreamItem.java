/*
 * Defines the common base for activity-stream entries: their JSON parsing, parcel layout, like
 * state, comment counts and launching of the details screen. fromJSON reads the "action" field and
 * picks the concrete subclass, whose constructor chains into the JSON constructor here. Like state
 * is kept both per item and in one static list of stream ids shared by all items, so a like made
 * locally survives a reload until the server reports it. writeToParcel and readFromParcel must
 * stay in step field for field, since subclasses append their own fields after these.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.view.View;

import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public abstract class StreamItem implements Parcelable, Launchable, ReportDialog.ReportableItem {    
    private int streamId;
    private String when ;
    private User user;
    private User posterUser;
    private boolean userLikes = false;
    private String createdAt;
    private String updatedAt;
    private String timeAgo;
    private int totalLikes = 0;
    private String city = "";
    private int commentCount;
    /**
     * Opaque ARGB blue used by subclasses to colour the user-name part of headlines.
     */
    protected static final int LINK_COLOR = 0xff3c7fb9;
    /**
     * Stream ids liked on this device that the server has not yet confirmed; shared by every
     * instance and emptied only by clearRecentLikes.
     */
    protected static List<Integer> recentlyLiked = new ArrayList<Integer>();
    private String commentCountText;
    private String actionType;

    public StreamItem() {
    	
    }
    
    public StreamItem(JSONObject jobj) throws JSONException {
        // "stream_id", the timestamps, "time_ago" and "comment_count" are required and throw when
        // absent; the likes, city and action fields fall back to defaults.
        streamId = jobj.getInt("stream_id");
        createdAt = jobj.getString("created_at");
        updatedAt = jobj.getString("updated_at");
        timeAgo = jobj.getString("time_ago");
        userLikes = jobj.optBoolean("user_likes");
        totalLikes = jobj.optInt("like_count");
        city = jobj.optString("city");
        actionType = jobj.optString("action");
        
        // The server already knows about the like, so drop it from the locally liked list.
        if (userLikes) {
        	// The id is boxed so List.remove removes that value instead of treating the int as an
        	// index; only one occurrence is removed.
        	recentlyLiked.remove(new Integer(streamId));
        }
        
        try {
        	// getJSONObject throws when the key is missing, so an item without a user simply keeps
        	// user as null.
        	user = User.createOrUpdate(jobj.getJSONObject("user"));	
        } catch (JSONException e) {
        	// doesn't have a user object, that's ok	
        }
        
        try {
        	posterUser = User.createOrUpdate(jobj.getJSONObject("poster_user"));	
        } catch (JSONException e) {
        	// doesn't have a poster user object, that's OK
        }
        
        commentCount = jobj.getInt("comment_count");
    }

    public abstract String getActionPicture();
    
    public abstract int getActionPictureFallback();
    
    public abstract String getActionTitle();
    
    public abstract String getActionDetails();
    
    public abstract Spannable getHeadline();
    
    public abstract String getPrimaryPicture();
    
    public abstract int getPrimaryPictureFallback();
    
    public abstract View.OnClickListener getHeadlineClickListener();
    
    public abstract View.OnClickListener getPrimaryPictureClickListener();
    
    public abstract View.OnClickListener getActionClickListener();
    
    public static String stripRepeatedNewlines(String target) {
        // Two or more consecutive newlines become exactly two, e.g. "a\n\n\n\nb" becomes "a\n\nb";
        // null passes through.
        return target != null ? target.replaceAll("\n(\n+)", "\n\n") : null;
    }
    
    public static StreamItem fromJSON(JSONObject jobj) {
        StreamItem streamItem = null;
        
        try {
            // An unknown action, or any JSONException from a subclass constructor, leaves the
            // result null, so callers must handle a null item.
            String action = jobj.getString("action");
            if (action.equals("checkin")) {
                streamItem = new CheckinStreamItem(jobj);
            } else if (action.equals("tip")) {
                streamItem = new DiscussionStreamItem(jobj);
            } else if (action.equals("question")) {
                streamItem = new QuestionStreamItem(jobj);
            } else if (action.equals("badge")) {
                streamItem = new BadgeStreamItem(jobj);
            } else if (action.equals("wall_post")) {
            	streamItem = new WallPostStreamItem(jobj);
            } else if (action.equals("game_share")) {
            	streamItem = new GameShareStreamItem(jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return streamItem;
    }
    
    public int getStreamId() {
        return streamId;
    }
        
    public String getWhen() {
        return timeAgo != null ? timeAgo : "";
    }
    
    public String getLatestWhen(){
        
    	if (when == null) {
        	// Computed once from updatedAt and cached; later changes to updatedAt are not
        	// reflected.
        	when = Utils.getRelativeTime(updatedAt);
        }
        
        return when;
    }
    
    public int getCommentCount() {
    	return commentCount;
    }
    
    public String getCommentCountText() {
    	if (commentCountText == null) { 
    		// Only counts above one take the plural: 3 gives "3 comments", while 1 and 0 give "1
    		// comment" and "0 comment"; the text is cached after the first call.
    		commentCountText = String.format(commentCount > 1 ? "%d comments" : "%d comment", commentCount);
    	}
    	return commentCountText;
    }
    
    public boolean isLikedByUser() {
    	// The static list makes an item show as liked even when the server data has not caught up.
    	return this.userLikes || recentlyLiked.contains(this.streamId);
    }
    
    public void markLiked() {
    	this.userLikes = true;
    	// Adding twice leaves two entries, and markUnliked removes only one of them.
    	recentlyLiked.add(streamId);
    	this.totalLikes ++;
    }
    
    public void markUnliked() {
    	this.userLikes = false;
    	// Boxed for the same value-removal reason as in the JSON constructor; totalLikes can go
    	// below zero if unliked more times than liked.
    	recentlyLiked.remove(new Integer(streamId));
    	this.totalLikes--;
    }
    
    public int getLikeCount() {
    	return this.totalLikes;
    }
    
    public static void clearRecentLikes() {
    	recentlyLiked.clear();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(streamId);
    	dest.writeString(createdAt);
    	dest.writeInt(commentCount);
    	dest.writeInt(totalLikes);
    	
    	dest.writeParcelable(user, flags);
    	// A one-element array carries the boolean, since it is written as an array and read back
    	// into one.
    	dest.writeBooleanArray(new boolean[]{userLikes});
    	dest.writeString(city);
    	dest.writeString(actionType);
    	dest.writeParcelable(posterUser, flags);
    	dest.writeString(updatedAt);
    	dest.writeString(timeAgo);
    }
	
	public void readFromParcel(Parcel in){
		this.streamId = in.readInt();
		this.createdAt = in.readString();
		this.commentCount = in.readInt();
		this.totalLikes = in.readInt();
		
		this.user = in.readParcelable(User.class.getClassLoader());
		// Array length must be 1 to match what writeToParcel wrote.
		boolean[] userLikes = new boolean[1];
		in.readBooleanArray(userLikes);
		this.userLikes = userLikes[0];
		this.city = in.readString();
    	this.actionType = in.readString();
    	this.posterUser = in.readParcelable(User.class.getClassLoader());
    	this.updatedAt = in.readString();
    	this.timeAgo = in.readString();
	}
	
	public StreamItem(Parcel in){
		this.readFromParcel(in);
	}
	
	public String getStreamType(){
		return actionType;
	}
	
	public String getDisplayName() {
		// Fallback text used in headlines when the item has no user.
		return user != null ? user.getDisplayName() : "your friend";
	}
	
	public Integer getStickerID(){
		return null;
	}
	
	public String getLocationText(){
		return this.city;
	}
	
	@Override
	public void launchDetails(Context context){
		Intent intent = new Intent(context, GroupableStreamDetails.class);
		intent.putExtra("streamItemId", getStreamId());
		
		// The whole item travels as a parcel extra, so the details screen receives a copy built
		// through readFromParcel.
		intent.putExtra("streamItem", this);
		
		if (this instanceof DiscussionStreamItem){
			// For a game named "Chess" the screen title becomes "Chess Discussion".
			intent.putExtra("title", String.format("%s Discussion", ((DiscussionStreamItem) this).getGame().getName()));
		}
		
		context.startActivity(intent);
	}
	
	public Spannable getHeaderHeadline(){
		return getHeadline();
	}
	
	public String getPosterUserName(){
		return posterUser != null ? this.posterUser.getUsername() : null;
	}
	
	public User getposterUser(){
		return this.posterUser;
	}
	
	public String getUserName(){
		return user != null ? this.user.getUsername() : null;
	}
	
	public User getUser(){
		return this.user;
	}

	@Override
	public String getItemId() {
		return String.valueOf(this.streamId);
	}
	
	public User getUserThatCreatedStreamObj(){
		// The poster user takes precedence over the plain user when both exist.
		return posterUser != null ? posterUser : user;
	}

	@Override
	public String getUsernameThatCreatedItem() {
		return posterUser != null ? posterUser.getUsername() : (user != null ? user.getUsername() : null);
	}

	@Override
	public String getItemIdName() {
		// Key name paired with getItemId when the item is reported.
		return "stream_obj_id";
	}
}
