/*
 * Configuration for a WebFeedView: which classes render and handle feed items, which endpoint and
 * response array to load, paging, and display options. Instances travel through a Parcel, and the
 * private constructor reads fields in exactly the order writeToParcel writes them. The listener,
 * the transformer, showLocalSearch, localSearchHint and invertFeed are not written, so after a
 * round trip they hold their defaults.
 */
package com.heyzap.android.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.view.WebFeedView;

public class WebFeedViewParams implements Parcelable {
	// VIEW behavior parameters
	public Class feedletteClass; // optional
	public boolean forceFeedletteClass = false;
	public Class firstFeedletteClass; // optional
	public Class clickIntentClass; // optional
	public String streamObjectName; // the name of the array of feedlets in the response (ie In the response, {'score':'412', 'stream':[]} is 'stream')
	public String emptyText; // optional

	// DATA parameters
	public String endpoint; // optional
	public String moreText; // optional
	public int itemsPerPage = 20; // optional

	// Misc
	public Bundle savedInstanceState; // optional

	// Optional URL params
	public HeyzapRequestParams urlParams;
	public boolean isPaginated = true;

	// Local search params
	public boolean showLocalSearch;
	public String localSearchHint;

	// Optional, allow starting at bottom
	// or the view (false by default)
	public boolean startAtBottom;

	// Reverse feed items
	public boolean invertFeed = false;

	// WebFeedView modifications
	public WebFeedView.OnResponseListener onResponseListener;
	public WebFeedView.StreamTransformer streamTransformer; 

	/**
	 * Gives an empty parameter set and the response key "stream"; instances built from a Parcel
	 * take both from the Parcel instead.
	 */
	public WebFeedViewParams() {
		urlParams = new HeyzapRequestParams();
		streamObjectName = "stream";
	}

	private WebFeedViewParams(Parcel in) {
		// Class objects travel as Serializable and are cast back, and a null field stays null.
		this.feedletteClass = (Class) in.readSerializable();
		// The boolean is stored as an int, 1 for true and 0 otherwise.
		this.forceFeedletteClass = (in.readInt() == 1);
		this.firstFeedletteClass = (Class) in.readSerializable();
		this.clickIntentClass = (Class) in.readSerializable();
		this.streamObjectName = in.readString();
		this.emptyText = in.readString();
		this.endpoint = in.readString();
		this.moreText = in.readString();
		this.itemsPerPage = in.readInt();
		// A null loader makes Parcel use its default class loader.
		this.savedInstanceState = in.readParcelable(null);
		this.urlParams = in.readParcelable(HeyzapRequestParams.class.getClassLoader());
		// Two-element array: index 0 is isPaginated and index 1 is startAtBottom, matching the
		// array writeToParcel builds.
		boolean[] bools = new boolean[2];
		in.readBooleanArray(bools);
		this.isPaginated = bools[0];
		this.startAtBottom = bools[1];
	}

	public static final Creator<WebFeedViewParams> CREATOR = new Creator<WebFeedViewParams>() {

		@Override
		public WebFeedViewParams createFromParcel(Parcel in) {
			return new WebFeedViewParams(in);
		}

		@Override
		public WebFeedViewParams[] newArray(int size) {
			return new WebFeedViewParams[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.feedletteClass);
		dest.writeInt((this.forceFeedletteClass) ? 1 : 0);
		dest.writeSerializable(this.firstFeedletteClass);
		dest.writeSerializable(this.clickIntentClass);
		dest.writeString(this.streamObjectName);
		dest.writeString(this.emptyText);
		dest.writeString(this.endpoint);
		dest.writeString(this.moreText);
		dest.writeInt(this.itemsPerPage);
		dest.writeParcelable(this.savedInstanceState, flags);
		dest.writeParcelable(this.urlParams, flags);
		// Adding a flag here means the reader's array length and indexes must change to match.
		dest.writeBooleanArray(new boolean[] { this.isPaginated, this.startAtBottom });
	}

}
