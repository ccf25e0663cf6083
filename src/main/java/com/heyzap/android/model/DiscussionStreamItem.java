/*
 * Stream entry for a question or tip on a game, built either from JSON or from a Parcel on top of
 * CheckinStreamItem's fields. It derives a headline with the poster's name coloured, a list of
 * participant face URLs and a "who/when" line from the commentator count.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.heyzap.android.util.Utils;

import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DiscussionStreamItem extends CheckinStreamItem {

    private String action;
    public String message;
    public Integer unreadComments;
    public List<String> faceUrls;
    public String firstComment;
    private int commentators;

    /**
     * "message" and "action" are required and throw JSONException if missing; the other fields
     * fall back to defaults.
     */
    public DiscussionStreamItem(JSONObject jobj) throws JSONException {
        super(jobj);
        this.message = stripRepeatedNewlines(jobj.getString("message"));
        action = jobj.getString("action");
        this.faceUrls = Utils.toArrayList(jobj.optJSONArray("faces"));
        // Drops the primary picture and empty URLs so the poster's face is not repeated;
        // List.remove takes out only the first match of each.
        faceUrls.remove(getPrimaryPicture());
        faceUrls.remove("");
        this.commentators = jobj.optInt("commentators");
        this.unreadComments = jobj.optInt("unread_comments", 0);
    }
    
    public String getMessage() {
        return this.message;
    }

    public Game getGame() {
      return game;
    }

    public String getPostedBy() {
      return user.getDisplayName();
    }

    public Integer getUnreadComments(){
      return unreadComments;
    }
    
    public Spannable getHeadline() {
      if (headline == null) {
        // "question" gives "asked a question"; any other action gives "added a tip".
        if (action.equals("question")) {
          headline = new SpannableString(user.getDisplayName() + " asked a question");
        } else {
          headline = new SpannableString(user.getDisplayName() + " added a tip");
        }
        // Only the display name is coloured: characters 0 to its length.
        headline.setSpan(new ForegroundColorSpan(0xFF3C7FB9), 0, user.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return headline;
    }

    public Spannable getGameDetailsHeadline() {
      // Shares the headline field with getHeadline, so whichever runs first fixes the text
      // returned by both.
      if (headline == null) {
        String trunctUsername = user.getDisplayName();
        if (action.equals("question")) {
          headline = new SpannableString(trunctUsername + " asked:");
        } else {
          headline = new SpannableString(trunctUsername + " said:");
        }
        headline.setSpan(new ForegroundColorSpan(0xFF3C7FB9), 0, trunctUsername.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return headline;
    }

    public String getFirstComment() {
        return this.firstComment;
    }

    public String getWhoWhen() {
      // For example, 1 gives "1 person, <latest when>" and 3 gives "3 people, <latest when>".
      return String.format("%d %s, %s", commentators, (commentators == 1 ? "person" : "people"), super.getLatestWhen());
    }

    public DiscussionStreamItem(Parcel in) {
        // firstComment is only ever set here from a Parcel; the JSON constructor leaves it null.
        this.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.message);
        dest.writeString(this.firstComment);
        dest.writeList(this.faceUrls);
        dest.writeString(this.action);
        dest.writeInt(this.commentators);
        // writeValue is used so a null Integer survives the round trip; readFromParcel must read
        // fields in exactly this order.
        dest.writeValue(this.unreadComments);
    }
  
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.message = stripRepeatedNewlines(in.readString());
        this.firstComment = stripRepeatedNewlines(in.readString());
        this.faceUrls = in.readArrayList(String.class.getClassLoader());
        this.action = in.readString();
        this.commentators = in.readInt();
        this.unreadComments = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public String getStreamType() {
      return "tip";
    }
    
    public static final Parcelable.Creator<DiscussionStreamItem> CREATOR = new Parcelable.Creator<DiscussionStreamItem>() {
        public DiscussionStreamItem createFromParcel(Parcel in) {
            return new DiscussionStreamItem(in);
        }
        
        public DiscussionStreamItem[] newArray(int size) {
            return new DiscussionStreamItem[size];
        }
    };

    public List<String> getFaceUrls() {
      return faceUrls;
    }

    public String getGamePicture() {
      return game.getIconUrl();
    }
}
