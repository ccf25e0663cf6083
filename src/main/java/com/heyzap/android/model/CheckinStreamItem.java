/*
 * Represents a stream entry for a user checking in to a game, built from server JSON or restored
 * from a Parcel. It fills the StreamItem display hooks with the user's picture and a headline
 * naming them, plus the game's icon and name and the check-in message. A sticker is added when the
 * check-in made the user the boss. The headline and both click listeners are created lazily and
 * cached. They are not written to the parcel, so a restored item builds them again.
 */
package com.heyzap.android.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;

import com.heyzap.android.R;
import com.heyzap.android.activity.GameDetails;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CheckinStreamItem extends StreamItem {

   protected User user;
   protected Game game;
   protected String message;
   /**
    * Filled from the JSON key "new_mayor".
    */
   protected boolean new_boss;

   protected OnClickListener userClickListener;
   protected OnClickListener gameClickListener;
   
   protected Spannable headline;
   
   public CheckinStreamItem() {}

   /**
    * Throws JSONException if user, game, message or new_mayor is missing. User and game objects go
    * through createOrUpdate.
    */
   public CheckinStreamItem(JSONObject jobj) throws JSONException {
      super(jobj);
      
      user = User.createOrUpdate(jobj.getJSONObject("user"));
      game = Game.createOrUpdate(jobj.getJSONObject("game"));
      // Messages are cleaned with stripRepeatedNewlines on both paths, here and in readFromParcel.
      message = stripRepeatedNewlines(jobj.getString("message"));
      new_boss = jobj.getBoolean("new_mayor");
   }

   public CheckinStreamItem(Parcel in) {
      readFromParcel(in);
   }

   public String getPrimaryPicture() {
      return user.getIconUrl();
   };
   public int getPrimaryPictureFallback() { return R.drawable.default_user_photo; }
   public OnClickListener getPrimaryPictureClickListener() { return getUserClickListener(); }

   public Spannable getHeadline() {
      // built lazily on first use, with the user's name highlighted
      if (headline == null) {
      	if (new_boss) {
          headline = new SpannableString(user.getDisplayName()+" checked in and became The Boss!");
      	} else {
          headline = new SpannableString(user.getDisplayName()+" just checked in");
      	}
         // Colours only the name prefix: for the name "Ann", characters 0 to 3 get the opaque ARGB
         // colour 0xff3c7fb9. Because the headline is cached, later changes to new_boss do not
         // alter it.
         headline.setSpan(new ForegroundColorSpan(0xff3c7fb9), 0, user.getDisplayName().length(),
               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return headline;
   }
   /**
    * Returns null when the check-in did not make the user the boss.
    */
   public Integer getStickerID() { return new_boss ? R.drawable.mayorship : null; }
   public OnClickListener getHeadlineClickListener() { return getUserClickListener(); }
   
   public String getActionPicture() { return game.getIconUrl(); }
   public int getActionPictureFallback() { return R.drawable.default_games_icon; }
   public String getActionTitle() { return game.getName(); }
   public String getActionDetails() { return message; }
   public OnClickListener getActionClickListener() { return getGameClickListener(); }

   private OnClickListener getUserClickListener() {
      if (userClickListener == null) {
         userClickListener = new OnClickListener() {
            public void onClick(View v) {
               user.openActivity(v.getContext());
            }
         };
      }
      return userClickListener;
   }

   private OnClickListener getGameClickListener() {
      if (gameClickListener == null) {
         gameClickListener = new OnClickListener() {
            public void onClick(View v) {
               // The Game object itself travels as an Intent extra to GameDetails.
               Intent intent = new Intent(v.getContext(), GameDetails.class);
               intent.putExtra("game", game);
               v.getContext().startActivity(intent);
            }
         };
      }
      return gameClickListener;
   }

   public User getUser() { return user; }

   public String getStreamType() { return "checkin"; }
   
   
    public static final Parcelable.Creator<CheckinStreamItem> CREATOR = new Parcelable.Creator<CheckinStreamItem>() {
        public CheckinStreamItem createFromParcel(Parcel in) {
            return new CheckinStreamItem(in);
        }
        public CheckinStreamItem[] newArray(int size) {
            return new CheckinStreamItem[size];
        }
    };
   
    @Override
    public int describeContents() {
        return 0;
    }
   
    /**
     * The write order after the superclass fields must match readFromParcel exactly: user, game,
     * message, then new_boss as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(game, flags);
        dest.writeString(message);
        dest.writeInt(new_boss ? 1 : 0);
    }
    
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        user = in.readParcelable(User.class.getClassLoader());
        game = in.readParcelable(Game.class.getClassLoader());
        message = stripRepeatedNewlines(in.readString());
        // Any non-zero int reads back as true.
        new_boss = in.readInt() == 0 ? false : true;
    }
   
}
