/*
 * Fills the StreamItem slots for a new-badge entry. The primary picture, the headline and their
 * clicks come from the user, while the action picture, title and click come from the badge. Both
 * are parsed in the constructor, the user through User.createOrUpdate, and the headline and
 * listeners are built on first request and then cached.
 */
package com.heyzap.android.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.activity.BadgeDetails;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Stream item that takes a User and Badge as styled stream components.
 */
public class BadgeStreamItem extends StreamItem {

	private User user;
	private Badge badge;
	private Spannable headline;
	private View.OnClickListener userClickListener;
	private View.OnClickListener badgeClickListener;
	
	public BadgeStreamItem(JSONObject jobj) throws JSONException {
		super(jobj);

        // Both keys are required, and a missing one throws JSONException.
        this.user       = User.createOrUpdate(jobj.getJSONObject("user"));
        this.badge = new Badge(jobj.getJSONObject("badge"));
	}


    @Override
    public String getPrimaryPicture() {
        return user.getIconUrl();
    }

    @Override
    public int getPrimaryPictureFallback() {
        return R.drawable.default_user_photo;
    }

    @Override
    public View.OnClickListener getPrimaryPictureClickListener() {
        return getUserClickListener();
    }


    @Override
    public Spannable getHeadline() {
        // The headline is built once, so a later change to the user's display name does not reach
        // it. The span covers only the name: for "Ann" it colours characters 0 to 3 and leaves the
        // fixed suffix plain.
        if (headline == null) {
            headline = new SpannableString(user.getDisplayName()+" just got a new badge!");
            headline.setSpan(new ForegroundColorSpan(-12812359), 0, user.getDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return headline;
    }

    @Override
    public View.OnClickListener getHeadlineClickListener() {
        return getUserClickListener();
    }


    @Override
    public String getActionPicture() {
        return this.badge.getIconUrl();
    }

    @Override
    public int getActionPictureFallback() {
        return R.drawable.blank_badge;
    }

    @Override
    public String getActionTitle() {
        return badge.getName();
    }

    @Override
    public String getActionDetails() {
        return null;
    }

    @Override
    public View.OnClickListener getActionClickListener() {
        return getbadgeClickListener();
    }

    // Click for badge details
    private View.OnClickListener getbadgeClickListener() {
        if (badgeClickListener==null) {
            // Reads user and badge at click time and passes both to BadgeDetails as extras under
            // "user" and "badge".
            badgeClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), BadgeDetails.class);
                    intent.putExtra("user", user);
                    intent.putExtra("badge", badge);
                    v.getContext().startActivity(intent);
                }
            };
        }

        return badgeClickListener;
    }

    // Click for user
    private View.OnClickListener getUserClickListener() {
        if (userClickListener==null) {
            // The primary picture and the headline share this listener, so both open the same user
            // activity.
            userClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.openActivity(v.getContext());
                }
            };
        }

        return userClickListener;
    }


    @Override
	public String getStreamType() {
		return "new badge";
	}

    // Parcelable

	public BadgeStreamItem(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first, then the user, then the badge; readFromParcel reads
        // them in that order.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(user,  flags);
        dest.writeParcelable(badge, flags);
	}

	@Override
	public void readFromParcel (Parcel in){
        super.readFromParcel(in);
		// The headline and listeners are not parcelled; they are rebuilt on demand after
		// unparcelling.
		this.user  = (User) in.readParcelable(User.class.getClassLoader());
		this.badge = (Badge) in.readParcelable(Badge.class.getClassLoader());
	}

	public static final Parcelable.Creator<BadgeStreamItem> CREATOR = new Creator<BadgeStreamItem>() {

		public BadgeStreamItem createFromParcel(Parcel source) {
			return new BadgeStreamItem(source);
		}

		public BadgeStreamItem[] newArray(int size) {
			return new BadgeStreamItem[size];
		}
	};

}
