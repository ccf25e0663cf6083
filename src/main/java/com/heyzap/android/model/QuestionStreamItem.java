/*
 * Models a "question" entry in the activity stream on top of the check-in stream item, adding the
 * question text, a first comment and a list of face image URLs. It is built either from a server
 * JSON object, which supplies the message and unread-comment count, or from a Parcel through
 * CREATOR, and its parcel layout appends three fields after whatever the superclass writes.
 * Headlines are built lazily into the inherited headline field and cached there.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class QuestionStreamItem extends CheckinStreamItem {
    public String message;
    public String firstComment;
    public List<String> faceUrls;
    public Integer unreadComments;
    
    public QuestionStreamItem(JSONObject jobj) throws JSONException {
        super(jobj);
        // Runs of three or more newlines in the message collapse to a single blank line; a missing
        // "unread_comments" key counts as 0.
        message = stripRepeatedNewlines(jobj.getString("message"));
        unreadComments = jobj.optInt("unread_comments", 0);
    }
    
    public String getMessage() {
        return message;
    }
    
    public Game getGame(){
    	return game;
    }
    
    public String getPostedBy(){
    	return user.getDisplayName();
    }
    
    public Integer getUnreadComments(){
    	return unreadComments;
    }
    
    @Override
    public Spannable getHeadline() {
        // The cached headline is shared with getGameDetailsHeadline, so whichever of the two runs
        // first fixes the text both return afterwards.
        if (headline == null) {
            headline = new SpannableString(user.getDisplayName() + " asked a question");
            
            // Only the display-name prefix is coloured; for a name "Sam" the span covers
            // characters 0 to 3.
            headline.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, user.getDisplayName().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return headline;
    }

    
    public Spannable getGameDetailsHeadline() {
    	if (headline == null){
            String trunctUsername = user.getDisplayName();
            
            headline = new SpannableString(trunctUsername + " said:");
            headline.setSpan(new ForegroundColorSpan(LINK_COLOR), 0, trunctUsername.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	
    	return headline;	
    }
    
    public String getFirstComment(){
    	return firstComment;
    }
    
    public QuestionStreamItem(Parcel in){
    	this.readFromParcel(in);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first, and readFromParcel must read these three strings and the
        // list in this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.message);
        dest.writeString(this.firstComment);
        dest.writeList(this.faceUrls);
    }
    
    @Override
    public void readFromParcel(Parcel in){
    	super.readFromParcel(in);

    	// Newlines are collapsed again on read, so a parcelled item matches one built from JSON.
    	this.message = stripRepeatedNewlines(in.readString());
    	this.firstComment = stripRepeatedNewlines(in.readString());
    	this.faceUrls = in.readArrayList(String.class.getClassLoader());
    }
    
    @Override
	public String getStreamType() {
		// Reports the "tip" stream type rather than the "action" value read by the superclass.
		return "tip";
	}

    public List<String> getFaceUrls(){
    	return this.faceUrls;
    }
    
    public String getGamePicture(){
    	return game.getIconUrl();
    }
    
    public static final Parcelable.Creator<QuestionStreamItem> CREATOR
    = new Parcelable.Creator<QuestionStreamItem>() {
  @Override
  public QuestionStreamItem createFromParcel(Parcel in) {
      return new QuestionStreamItem(in);
  }

  @Override
  public QuestionStreamItem[] newArray(int size) {
      return new QuestionStreamItem[size];
  }
};
}
