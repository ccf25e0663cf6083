/*
 * Stream item for a post one user left on another user's wall, built from JSON holding the wall
 * owner ("user"), the author ("poster_user") and the message. Most display getters draw on the
 * poster: picture, title and the colored headline. getHeadline and getHeaderHeadline fill the same
 * cached headline field, so whichever runs first fixes the text both return. Click listeners are
 * created lazily and reused, and parceling writes the base fields first, then both users and the
 * message, in the order readFromParcel reads them.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class WallPostStreamItem extends StreamItem {
	
	protected String message;
	
	protected User user;
	protected User poster;
	
	protected Spannable headline;
	
	protected View.OnClickListener posterClickListener;
	private View.OnClickListener userClickListener;
	
	@Override
	public View.OnClickListener getActionClickListener() {
		return getPosterClickListener();
	}
	
	public WallPostStreamItem(JSONObject jobj) throws JSONException {
		super(jobj);
		Logger.log(this);
		// Each nested object goes through createOrUpdate; a missing "user", "message" or
		// "poster_user" key throws JSONException.
		this.user = User.createOrUpdate(jobj.getJSONObject("user"));
		// Messages pass through stripRepeatedNewlines here and again in readFromParcel.
		this.message = stripRepeatedNewlines(jobj.getString("message"));
		this.poster = User.createOrUpdate(jobj.getJSONObject("poster_user"));
	}
	
	@Override
	public String getActionDetails() {
		return this.message;
	}

	@Override
	public String getActionPicture() {
		return poster.getIconUrl();
	}

	@Override
	public int getActionPictureFallback() {
		return R.drawable.default_user_photo;
	}

	@Override
	public String getActionTitle() {
		return poster.getDisplayName();
	}

	@Override
	public Spannable getHeadline() {
		if (headline == null) {
			// The span runs from 0 to the poster name's length, which is the whole string because
			// the format is just "%s".
			headline = new SpannableString(String.format("%s", poster.getDisplayName()));
			headline.setSpan(new ForegroundColorSpan(0xff3c7fb9), 0, poster.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		}

		return headline;
	}

	
	@Override
	public Spannable getHeaderHeadline() {
		if (headline == null) {
			// Three cases: the viewer owns the wall and wrote the post ("You posted on your
			// profile", no span); the viewer owns the wall and someone else wrote it ("Ann posted
			// on your profile", first 3 characters colored); otherwise "Ann posted on Bob's
			// profile". Unregistered viewers always get the last form.
			if (CurrentUser.isRegistered() && CurrentUser.get().matchesUsername(this.user.getUsername())) {
				if(CurrentUser.get().matchesUsername(poster.getUsername())) {
					headline = new SpannableString(String.format("You posted on your profile"));					
				}
				else {
					headline = new SpannableString(String.format("%s posted on your profile", poster.getDisplayName()));
					// Only the leading poster name is colored, since the format puts it first.
					headline.setSpan(new ForegroundColorSpan(0xff3c7fb9), 0, poster.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}	
			} else {
            	headline = new SpannableString(String.format("%s posted on %s's profile", poster.getDisplayName(), this.user.getDisplayName()));
				headline.setSpan(new ForegroundColorSpan(0xff3c7fb9), 0, poster.getDisplayName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return headline;
	}
	
	
	@Override
	public View.OnClickListener getHeadlineClickListener() {
		return getUserClickListener();
	}
	
	@Override
	public String getPrimaryPicture() {
		return poster.getIconUrl();
	}
	
	@Override
	public View.OnClickListener getPrimaryPictureClickListener() {
		return getPosterClickListener();
	}
	
	//Fallback if there is no icon
	public int getPrimaryPictureFallback() {
		return R.drawable.default_user_photo;
	}
	
	@Override
	public User getUser() {
		return this.user;
	}
	
	/**
	 * Built once per item and shared by getActionClickListener and getPrimaryPictureClickListener;
	 * a click opens the poster's activity using the clicked view's context.
	 */
	private View.OnClickListener getPosterClickListener() {
		if (posterClickListener == null) {
			posterClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					poster.openActivity(v.getContext());
				}
			};
		}

		return posterClickListener;
	}
	
/**
 * Cached apart from the poster listener, but its handler also opens the poster's activity.
 */
private View.OnClickListener getUserClickListener() {
		if (userClickListener == null) {
			userClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					poster.openActivity(v.getContext());
				}
			};
		}

		return userClickListener;
	}


	/**
	 * Leaves every field of this class null.
	 */
	public WallPostStreamItem() {
		
	}
	
	public static final Parcelable.Creator<WallPostStreamItem> CREATOR = new Parcelable.Creator<WallPostStreamItem>() {
		 
	        @Override
	        public WallPostStreamItem createFromParcel(Parcel source) {
	            return new WallPostStreamItem(source);
	        }
	        @Override
	        public WallPostStreamItem[] newArray(int size) {
	            return new WallPostStreamItem[size];
	        }
	    };
	    
	/**
	 * Reads fields back in the order writeToParcel wrote them.
	 */
	public WallPostStreamItem(Parcel in) {
		this.readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The order must mirror readFromParcel: base fields, user, poster, message.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.user, flags);
		dest.writeParcelable(this.poster, flags);
		dest.writeString(this.message);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.user = (User) in.readParcelable(User.class.getClassLoader());
		this.poster = (User) in.readParcelable(User.class.getClassLoader());
		this.message = stripRepeatedNewlines( in.readString());
	}
}
