/*
 * Displays one stream comment: the author's icon and name, the text, a relative time, a like count
 * and a like toggle. There are two ways to build one. One uses server JSON; the other takes a user
 * and a message for a comment just made on the device, which shows "just now", has id 0 and hides
 * the like count. Taps on the row's parts go to onRow, which offers to delete the current user's
 * own non-deleted comment and otherwise opens the author's profile. onLike changes the count and
 * the icon at once, then posts like or unlike to the server.
 */
package com.heyzap.android.feedlette;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.dialog.DeleteCommentDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CommentStreamFeedlette extends Feedlette {
	/**
	 * Child views looked up once per inflated row and kept as the row's tag for reuse.
	 */
	static class ViewHolder {
		SmartImageView iconView;
		TextView userView;
		TextView commentView;
		TextView whenView;
		TextView likeView;
		ImageView likeButton;
	}
	
    public String message;
	private User user;
	private int like_count;
	private String createdAt;
	private int stream_comment_id;
	private boolean deleted = false;
    private boolean user_likes = false;
    
    /**
     * Set to false only by the user-and-message constructor, so the like count text is hidden for
     * a comment made on the device.
     */
    private boolean showLikeButton = true;
	
	public CommentStreamFeedlette(User user, String message) {
        super(R.layout.comment_stream_feedlette);
		
		this.user = user;
		this.message = message;
		this.createdAt = "just now";
		this.stream_comment_id = 0;
		this.like_count = 0;
		user_likes = false;
		
		showLikeButton = false;
		
		// Both constructors put the author into the extras under "user" and give the feedlette
		// itself the row listener.
		getExtras().putParcelable("user", user);
		super.setOnClickListener(onRow());
	}
		
	public CommentStreamFeedlette(JSONObject jobj) throws JSONException
	{
	    this(jobj, R.layout.comment_stream_feedlette);
	}

	public CommentStreamFeedlette(JSONObject jobj, int layout_id) throws JSONException
	{
		super(layout_id);
		
		this.user = User.createOrUpdate(jobj.getJSONObject("user"));
		// Repeated newlines are removed from the message before it is stored and shown.
		this.message = StreamItem.stripRepeatedNewlines(jobj.getString("message"));
		this.createdAt = Utils.getRelativeTime(jobj.getString("created_at"));
		this.stream_comment_id = jobj.getInt("stream_comment_id");
	    this.like_count = jobj.getInt("like_count");
	    user_likes  = jobj.getBoolean("user_likes");
	    // The "deleted" key is optional; if it is missing, the JSONException is swallowed and
	    // deleted stays false.
	    try {deleted = jobj.getBoolean("deleted");} catch(JSONException e) {}
		
		getExtras().putParcelable("user", user);
		super.setOnClickListener(onRow());
	}
	
    /**
     * Builds a new listener on each call. Ownership is decided by comparing usernames. With no
     * current user, a tap always opens the author's profile.
     */
    private View.OnClickListener onRow(){
       return new View.OnClickListener() {

        public void onClick(View v) {
            User u = CurrentUser.get();
            if(u != null && u.getUsername().equals(CommentStreamFeedlette.this.user.getUsername())){
               
               // A tap on one's own deleted comment does nothing.
               if (!CommentStreamFeedlette.this.deleted) {
                   Context c = getContext();
                   Dialog d = new DeleteCommentDialog(c, CommentStreamFeedlette.this.stream_comment_id, CommentStreamFeedlette.this.message);
                   d.show();
               }
            } else {
        	    CommentStreamFeedlette.this.user.openActivity(getContext());
            }
        }
       };
    }
    
    /**
     * If no one is logged in, the user gets a login prompt when the context is a HeyzapActivity
     * and a toast otherwise, and no request is sent.
     */
    private View.OnClickListener onLike(){
        return new View.OnClickListener() {

            
            public void onClick(View v) {
                User u = CurrentUser.get();
                if(u == null){
                    if(getContext() instanceof HeyzapActivity){
                        ((HeyzapActivity)getContext()).login("Join Heyzap so you can like that awesome comment");
                    } else {
                        Toast.makeText(getContext(), "You must be logged in to like comments.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    HeyzapRequestParams params = new HeyzapRequestParams();
                    params.put("stream_comment_id", Integer.toString(CommentStreamFeedlette.this.stream_comment_id));
                    String endpoint;
                    ImageView likeButton = (ImageView) v;
                  
                    // The local state changes before the request. For example, with a count of 3
                    // and not yet liked, the endpoint is "like", the count becomes 4, the selected
                    // icon is shown and the text reads "4 likes". The response handler only logs,
                    // so this state stays whatever the server answers.
                    if (user_likes) {
                        endpoint = "unlike";
                        Analytics.event("stream-comment-unlike");
                        like_count = like_count-1;
                    } else {
                        endpoint = "like";
                        Analytics.event("stream-comment-like");
                        like_count = like_count+1;
                    }
                    user_likes = !user_likes;
                    if (user_likes){
                        likeButton.setImageResource(R.drawable.btn_like_sel);
                    } else {
                        likeButton.setImageResource(R.drawable.btn_like);
                    }
                    likeButton.setOnClickListener(onLike());
                    
                    // The like text is looked up in the button's parent, so the layout must keep
                    // the like view and the button under the same parent.
                    View root = (View) likeButton.getParent();
                    TextView likeView = (TextView) root.findViewById(R.id.like);
                    likeView.setText(friendlyLikeText());
                    HeyzapRestClient.post(getContext(), endpoint, params, new HeyzapResponseHandler(){
                        @Override
                        public void onSuccess(JSONObject response) {
                            try{
                                if(response.getInt("status") != 200){
                                    Logger.log("Success....");
                                }
                            } catch (JSONException e){
                                Logger.log("Problem liking comment!!!");
                            }
                        }
                    });
                }
            }
        };
     }
	
	/**
	 * Every render attaches new listeners to the icon, name, comment and time, so a recycled row
	 * acts on this comment and not on the one it showed before.
	 */
	public View render(View convertView, Context context, FeedView webFeedView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater(context).inflate(layout, null);
            holder = new ViewHolder();
            
            holder.iconView = (SmartImageView) convertView.findViewById(R.id.icon);
            holder.userView = (TextView) convertView.findViewById(R.id.user);
            holder.commentView = (TextView) convertView.findViewById(R.id.comment);
            holder.whenView = (TextView) convertView.findViewById(R.id.when);
            holder.likeView = (TextView) convertView.findViewById(R.id.like);
            holder.likeButton = (ImageView) convertView.findViewById(R.id.like_button);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        String username = user.getDisplayName();

        holder.iconView.setImage(user.getIcon(), R.drawable.default_user_photo);
        holder.iconView.setOnClickListener(onRow());

        holder.userView.setText(username);
        holder.userView.setOnClickListener(onRow());

        holder.commentView.setText(message);
        holder.commentView.setOnClickListener(onRow());

        holder.whenView.setText(createdAt);
        holder.whenView.setOnClickListener(onRow());
    
        holder.likeButton.setOnClickListener(onLike());
       
       
        if (showLikeButton) {
            holder.likeView.setVisibility(View.VISIBLE);
            holder.likeView.setText(friendlyLikeText());
        } else {
            holder.likeView.setVisibility(View.GONE);
        }
        
        // The icon follows user_likes on every bind, because a recycled view may still show the
        // previous row's state.
        if (user_likes){
            holder.likeButton.setImageResource(R.drawable.btn_like_sel);
        } else {
            holder.likeButton.setImageResource(R.drawable.btn_like);
        }
        
        
        return convertView;
       
    }
    
    /**
     * Builds the label from the count: 0 or less gives an empty string, 1 gives "1 like" and 5
     * gives "5 likes".
     */
    private String friendlyLikeText() { 
        String text = "";
        if (like_count > 0) {text = like_count + " like";}
        if (like_count > 1) {text = text + "s";}
        return text;
        
    }    
}
