/*
 * Holds a badge's type and image URL, read from JSON or a Parcel, and wraps the URL in a WebImage
 * the first time the image is requested.
 */
package com.heyzap.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class BadgeMini extends Model implements Parcelable {
	
	private String badgeType;
	private String imageUrl;
	private WebImage image;
	
	public void BadgeMini(String badgeType, String imageUrl){
		this.badgeType = badgeType;
		this.imageUrl = imageUrl;
	}

	/**
	 * getString throws JSONException when either key is missing.
	 */
	public BadgeMini(JSONObject miniBadgeObj) throws JSONException {
		this.badgeType = miniBadgeObj.getString("badge_type");
		this.imageUrl = miniBadgeObj.getString("image_url");
	}
	
	/**
	 * The image is created once and reused; it is not parcelled, so an unparcelled badge builds a
	 * new one.
	 */
	public SmartImage getImage(){
		if(image == null){
			image = new WebImage(imageUrl);
		}
		return image;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}

	public BadgeMini(Parcel p) {
		this.readFromParcel(p);
	}

	public String getBadgeType() {
		return badgeType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel: badge type first, then image URL.
		dest.writeString(this.getBadgeType());
		dest.writeString(this.getImageUrl());
	}
	
	public void readFromParcel (Parcel in){
		this.badgeType = in.readString();
		this.imageUrl = in.readString();
	}

}
