/*
 * Represents a stream entry in which one user shares a game with another. The JSON constructor
 * resolves the recipient, the poster and the game through their createOrUpdate factories. The
 * parcel path restores the same three objects plus the message, in the order writeToParcel wrote
 * them. The getters fill a stream row: the poster's picture opens the poster, the headline opens
 * the recipient, and the action area shows the game and opens its details. The headline and the
 * listeners are built lazily and kept in fields.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameShareStreamItem extends StreamItem {

	protected User user;
	protected Game game;
	protected String message;
	protected User poster;
	protected Spannable headline;
	protected View.OnClickListener posterClickListener;
	private View.OnClickListener userClickListener;
	
	public GameShareStreamItem(JSONObject jobj) throws JSONException {
		super(jobj);
		

		Logger.log(this);
		this.user = User.createOrUpdate(jobj.getJSONObject("user"));
		this.game = Game.createOrUpdate(jobj.getJSONObject("game"));
		// The message is passed through stripRepeatedNewlines here and again on unparceling, so
		// both paths show the same text.
		this.message = this.stripRepeatedNewlines(jobj.getString("message"));
		this.poster = User.createOrUpdate(jobj.getJSONObject("poster_user"));
		
	}
	
	public View.OnClickListener getActionClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				game.launchDetails(v.getContext());
			}
		};
	}

	public String getActionDetails() {
		return this.message;
	}

	public String getActionPicture() {
		return this.game.getIconUrl();
	}

	public int getActionPictureFallback() {
		return R.drawable.default_user_photo;
	}

	public String getActionTitle() {
		return this.game.getName();
	}
	
	public Spannable getHeadline() {
		return this.getHeaderHeadline();
	}

	public Spannable getHeaderHeadline() {
		// The headline is built on the first call and then reused. Its wording depends on who was
		// signed in at that moment, so a later account change does not rebuild it.
		if (this.headline == null) {
			// There are three cases. If the signed-in user is both recipient and poster, it reads
			// "You shared a game". If that user is only the recipient, it reads "<poster> shared a
			// game with you". In any other case both names are shown.
			if (CurrentUser.isRegistered() && CurrentUser.get().matchesUsername(this.user.getUsername())) {
                if (CurrentUser.get().matchesUsername(this.poster.getUsername())) {
                    this.headline = new SpannableString(String.format("You shared a game"));
                } else {
                    this.headline = new SpannableString(String.format("%s shared a game with you", this.poster.getDisplayName()));
                    // The colour span runs from 0 to the length of the poster's name, which always
                    // starts the formatted text.
                    this.headline.setSpan(new ForegroundColorSpan(-12812359), 0, this.poster.getDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
			} else {
				this.headline = new SpannableString(String.format("%s shared a game with %s", this.poster.getDisplayName(), this.user.getDisplayName()));
				this.headline.setSpan(new ForegroundColorSpan(-12812359), 0, this.poster.getDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return this.headline;
	}
	
	public View.OnClickListener getHeadlineClickListener() {
		return this.getUserClickListener();
	}

	public String getPrimaryPicture() {
		return this.poster.getIconUrl();
	}
	
	public View.OnClickListener getPrimaryPictureClickListener() {
		return this.getPosterClickListener();
	}

	public int getPrimaryPictureFallback() {
		return R.drawable.default_user_photo;
	}

	public User getUser() {
		return this.user;
	}
	
	/**
	 * The listener is created once per item, and onClick reads the poster field at click time.
	 */
	private View.OnClickListener getPosterClickListener() {
		if (this.posterClickListener == null) {
			this.posterClickListener = new View.OnClickListener() {	
				public void onClick(View v) {
					poster.openActivity(v.getContext());
				}
			}; 
		}
		return this.posterClickListener;
	}
	
	private View.OnClickListener getUserClickListener() {
		if (this.userClickListener == null) {
			this.userClickListener = new View.OnClickListener() {	
				public void onClick(View v) {
					user.openActivity(v.getContext());
				}
			}; 
		}
		return this.userClickListener;
	}
	
	private View.OnClickListener getGameClickListener() {
		if (this.userClickListener == null) {
			this.userClickListener = new View.OnClickListener() {	
				public void onClick(View v) {
					game.openActivity(v.getContext());
				}
			}; 
		}
		return this.userClickListener;
	}
	
	public GameShareStreamItem() {
		super();
	}
	
	public GameShareStreamItem(Parcel p) {
		this.readFromParcel(p);
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Fields are written in this order: super fields, user, poster, game, message. readFromParcel
	 * must read them in the same order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(this.user, flags);
		out.writeParcelable(this.poster, flags);
		out.writeParcelable(this.game, flags);
		out.writeString(this.message);
		
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.user = in.readParcelable(User.class.getClassLoader());
		this.poster = in.readParcelable(User.class.getClassLoader());
		this.game = in.readParcelable(Game.class.getClassLoader());
		// A null string read here reaches stripRepeatedNewlines unchanged.
		this.message = this.stripRepeatedNewlines(in.readString());
	}
	
	/**
	 * Android uses this CREATOR to rebuild items through the parcel constructor.
	 */
	public static final Parcelable.Creator<GameShareStreamItem> CREATOR = new Parcelable.Creator<GameShareStreamItem>() {
		public GameShareStreamItem createFromParcel(Parcel in) {
			return new GameShareStreamItem(in);
		}

		@Override
		public GameShareStreamItem[] newArray(int size) {
			return new GameShareStreamItem[size];
		}
	};
}
