/*
 * Renders one inbox entry from JSON. It shows the other participant, the latest message text
 * truncated to 60, its time and a reply icon when the current user sent that latest message. The
 * background color marks the entry as read or unread. The constructor reads every field, puts the
 * other user and the conversation id into the extras, and installs a click listener that marks the
 * entry read, rebinds the tapped view and starts the Messages activity with those extras. render
 * keeps the holder and the FeedView in fields that the listener later uses.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.heyzap.android.R;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.util.StringUtils;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ConversationFeedlette extends Feedlette {
    static class ViewHolder {
        SmartImageView iconView;
        HeyzapTextView userView;
        HeyzapTextView commentView;
        HeyzapTextView whenView;
        ImageView replyIcon;
        View mainBkg;
    }
    
    private User user;
    private String createdAt;
    private boolean read = false;
    private String messageText;
    private String latestMessageFromUsername;
    
    private String conversationId;
    
    public ConversationFeedlette(JSONObject jobj) throws JSONException {
        super(R.layout.conversation_feedlette);
        user = getUser(jobj);
        
        JSONObject message = jobj.getJSONObject("latest_message");
        
        this.latestMessageFromUsername = message.getJSONObject("user").getString("username");
        // If "time_ago" is missing, the text "Some time ago" is used; otherwise the value is
        // upper-cased.
        this.createdAt = (jobj.has("time_ago")) ? jobj.getString("time_ago").toUpperCase() : "Some time ago";
        this.messageText = StringUtils.truncate(message.getString("text"), 60);
        this.conversationId = jobj.getString("_id");
        // "read" is required here; unlike "time_ago", a missing key throws JSONException out of
        // the constructor.
        this.read = jobj.getBoolean("read");
        
        // These extras are copied into the Messages intent when the entry is tapped.
        getExtras().putParcelable("otherUser", user);
        getExtras().putString("conversationId", conversationId);
        
        this.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Any failure to get a context is swallowed, and the null context then makes the
                // whole click do nothing.
                Context context = null;
                try {
                    context = getContext();
                } catch (Throwable t) {
                    
                }
                
                if (context != null){
                	// Setting read before rebinding makes render paint the read background at
                	// once. The tapped view is passed as convertView, so its tag must be a holder
                	// made by this class.
                	if (!read) {
	                    read = true;
	                    render(v, context, feedView);
	                }
                    Intent conversationIntent = new Intent(context, Messages.class);
                    conversationIntent.putExtras(getExtras());
                    context.startActivity(conversationIntent);
                    read = true;
                    
                    // After a delay, show the read background if still marked unread
                    v.postDelayed(new Runnable() {
                        
                        public void run() {
                            // The check reads read again after the 300 ms delay. It uses the
                            // holder from the most recent render, not necessarily the tapped view.
                            if (!read && ConversationFeedlette.this.holder != null && ConversationFeedlette.this.holder.mainBkg != null) {
                                ConversationFeedlette.this.holder.mainBkg.setBackgroundColor(getContext().getResources().getColor(R.color.ReadBackground));
                                read = true;
                            }
                        }
                    }, 300);
                }
            }
        });
    }
    
    /**
     * Returns the first user whose username differs from the current user's. When not registered,
     * that is simply the first entry. When every entry matches, the first entry is returned. Returns
     * null for an empty array.
     */
    private User getUser(JSONObject jobj) throws JSONException{
        String currentUsername = null;
        if(CurrentUser.isRegistered()){
            currentUsername = CurrentUser.get().getUsername();
        }
        
        JSONArray jusers = jobj.getJSONArray("users");
        
        for(int i = 0; i < jusers.length(); i++){
            JSONObject juser = jusers.getJSONObject(i);
            if(!juser.getString("username").equals(currentUsername)){
                return User.createOrUpdate(juser);
            }
        }
        
        if(jusers.length() > 0){
            return User.createOrUpdate(jusers.getJSONObject(0));
        }
        
        return null;
    }
    
    /**
     * Overwritten on every render, so it points to the row most recently bound by this instance.
     */
    private ViewHolder holder;
    /**
     * Saved so the click listener can call render again with the same feed.
     */
    private FeedView feedView;
    public View render(View convertView, Context context, FeedView webFeedView) {
        feedView = webFeedView;
        
        if (convertView == null) {
            convertView = getInflater(context).inflate(layout, null);
            // The layout's background must be a BitmapDrawable, or this cast fails. Tiling is set
            // only at inflation, since the drawable stays with the view when it is recycled.
            BitmapDrawable bD = (BitmapDrawable)convertView.getBackground();
            bD.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            holder = new ViewHolder();
            
            holder.iconView = (SmartImageView) convertView.findViewById(R.id.icon);
            holder.userView = (HeyzapTextView) convertView.findViewById(R.id.user);
            holder.commentView = (HeyzapTextView) convertView.findViewById(R.id.message);
            holder.whenView = (HeyzapTextView) convertView.findViewById(R.id.when);
            holder.mainBkg = convertView.findViewById(R.id.top_bkg);
            holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.iconView.setImage(user.getIcon(), R.drawable.default_user_photo);
  
        holder.userView.setText(user.getDisplayName());
        
        // The reply icon marks conversations whose latest message came from the current user.
        if(CurrentUser.matchesUsername(latestMessageFromUsername)){
            holder.replyIcon.setVisibility(View.VISIBLE);
        } else {
            holder.replyIcon.setVisibility(View.GONE);
        }
        
        holder.commentView.setText(messageText);
        holder.whenView.setText(createdAt);

        // The colors come from getContext(), not from render's context parameter.
        if (!read) {
            holder.mainBkg.setBackgroundColor(getContext().getResources().getColor(R.color.UnreadBackground));
        } else {
            holder.mainBkg.setBackgroundColor(getContext().getResources().getColor(R.color.ReadBackground));
        }
        return convertView;
    }
}
