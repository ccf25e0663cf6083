/*
 * Holds a lightweight user reference, a username and a picture URL, parsed from JSON or a Parcel,
 * and prefers a full User from ModelCache whenever one is found for the username. getUser looks up
 * the cache lazily and keeps a hit, and the image, URL and username getters fall back to the local
 * fields only while no User is found. Parceling writes the username and the resolved image URL,
 * and reading them back repeats the cache lookup.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserMini extends Model implements Parcelable {
	private String username;
	private String imageUrl;
	private WebImage image;
	private User user;
	
	public void UserMini(String username, String url) {
		this.username = username;
		this.imageUrl = url;
		this.init();
	}
	
	public void UserMini(User user) {
		this.user = user;
		this.username = this.user.getUsername();
		this.init();
	}
	
	
	/**
	 * Both keys are required; getString throws JSONException if either is missing.
	 */
	public UserMini(JSONObject gamePlayerObj) throws JSONException {
		this.username = gamePlayerObj.getString("username");
		this.imageUrl = gamePlayerObj.getString("picture");
		this.init();
	}
	
	public UserMini(Parcel in) {
		this.readFromParcel(in);
	}

	public void init() {
		if(this.user != null) {
			this.user = ModelCache.getUser(this.username);
		}
	}

	/**
	 * A cached User's icon takes priority; otherwise one WebImage over imageUrl is created and
	 * reused.
	 */
	public SmartImage getImage() {
		if(getUser() != null) {
			return user.getIcon();
		}
		if(this.image == null) {
			this.image = new WebImage(this.imageUrl);
		}
		return this.image;
	}
		
	public String getImageUrl() {
		return (getUser() != null) ? user.getIconUrl() : this.imageUrl;
	}

	/**
	 * A miss leaves user null, so the lookup runs again on each call until the cache holds the
	 * username.
	 */
	public User getUser() {
		if(this.user == null) {
			this.user = ModelCache.getUser(this.username);
		}
		return this.user;
	}

	public String getUsername() {
		return (getUser() != null) ? user.getUsername() : this.username;
	}
	
	public String getUri() {
		return "heyzap://user/" + this.getUsername();
	}

	/**
	 * Builds the same URI as getUri and sends it as an ACTION_VIEW intent.
	 */
	public void openActivity(Context context) {
		Uri actionUri = Uri.parse("heyzap://user/" + this.getUsername());
		Intent intent = new Intent(Intent.ACTION_VIEW, actionUri);
		
		context.startActivity(intent);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.username);
		// Writes the resolved URL, so a cached User's icon URL replaces the one parsed from JSON.
		dest.writeString(this.getImageUrl());
	}
	
	public void readFromParcel(Parcel in) {
		this.username = in.readString();
		this.imageUrl = in.readString();
		this.user = ModelCache.getUser(this.username);
	}

}
