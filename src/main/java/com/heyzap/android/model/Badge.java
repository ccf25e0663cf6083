/*
 * Badge model built either from the server's JSON or from a Parcel, so it can travel between
 * components in an Intent or Bundle; the getters only read its five fields.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * A badge a user can earn. The name and icon are required; the messages may be absent, and a
 * badge counts as not achieved unless "achieved" is true.
 */
public class Badge extends Model implements Parcelable {

	private String name;
	private String iconUrl;
	private String completeMessage;
	private String clue;
	private boolean achieved;

	public Badge(JSONObject badgeObj) throws JSONException {
		// getString throws JSONException when name or icon_url is missing, so no Badge is built
		// without them.
		this.name = badgeObj.getString("name");
		this.iconUrl = badgeObj.getString("icon_url");
		// optString gives an empty string for a missing message, and optBoolean gives false for a
		// missing achieved flag.
		this.completeMessage = badgeObj.optString("complete_message");
		this.clue = badgeObj.optString("clue");
		this.achieved = badgeObj.optBoolean("achieved");
	}

	public Badge(Parcel p) {
		this.readFromParcel(p);
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getCompleteMessage() {
		return completeMessage;
	}

	public String getClue() {
		return clue;
	}

	public boolean hasAchieved() {
		return achieved;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads in the same order.
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(completeMessage);
		dest.writeString(clue);
		dest.writeInt(achieved ? 1 : 0);
	}

	public void readFromParcel(Parcel in) {
		this.name = in.readString();
		this.iconUrl = in.readString();
		this.completeMessage = in.readString();
		this.clue = in.readString();
		// The boolean travels as an int: 1 for true, 0 for false.
		this.achieved = in.readInt() == 1;
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild badges, and arrays of them, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {

		public Badge createFromParcel(Parcel source) {
			return new Badge(source);
		}

		public Badge[] newArray(int size) {
			return new Badge[size];
		}
	};
}
