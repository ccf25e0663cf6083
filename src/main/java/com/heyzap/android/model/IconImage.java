/*
 * Describes a small icon by a type name, an optional image URL and an optional link to open on
 * tap. The type "url" loads the image from the web; the other types map through IconType to a
 * bundled drawable. getIcon builds the image lazily and caches it. Only the type and the URL are
 * parceled.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.image.BitmapImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Logger;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class IconImage implements Parcelable {
	SmartImage icon = null;
	/**
	 * type stays null when the JSON has no "type" key, and url and onClick are only read when a
	 * type is present.
	 */
	IconType type = null;
	String url = null;
	String onClick = null;
	
	public IconImage(Parcel p) {
		readFromParcel(p);
	}

	
	public IconImage(JSONObject jobj) throws JSONException {
		if (jobj.has("type")) {
			// An unknown type name makes valueOf throw IllegalArgumentException, which escapes
			// this constructor.
			this.type = IconType.create(jobj.getString("type"));
			if (jobj.has("url")) {
				this.url = jobj.getString("url");
			}
			if (jobj.has("onclick")) {
				this.onClick = jobj.getString("onclick");
			}
		}
	}
	
	public void writeToParcel(Parcel out, int flags) {
		// writeValue accepts null, so a missing type or URL comes back as null in readFromParcel.
		out.writeValue((type == null) ? null : type.toString());
		out.writeValue(url);
	}
	
	public void readFromParcel(Parcel in) {
		String typeName = (String) in.readValue(null);
		type = (typeName == null) ? null : IconType.create(typeName);
		url = (String) in.readValue(null);
	    
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<IconImage> CREATOR = new Parcelable.Creator<IconImage>() {
		public IconImage createFromParcel(Parcel in) {
			return new IconImage(in);
		}

		public IconImage[] newArray(int size) {
			return new IconImage[size];
		}
	};
	
	
	private enum IconType {
		/**
		 * URL holds 0 because its image comes from the web, not from a drawable resource.
		 */
		URL(0), CTA(R.drawable.grouped_cta_icon), BOSS(R.drawable.mayorship); 
		int resourceId;
		IconType(int v) {
			resourceId = v;
		}
		public static IconType create(String string) {
			// Upper-casing lets the JSON send "cta" or "Cta" and still match CTA.
			return IconType.valueOf(string.toUpperCase());
		}
		
	}

	public SmartImage getIcon(Context context) {
		// getIcon returns null when there is no type. Otherwise the image is built once per
		// instance and reused.
		if ((type != null) && (icon == null)) {
			if (type == IconType.URL) {
				icon = new WebImage(url);
			} else {
				icon = new BitmapImage(BitmapFactory.decodeResource(context.getResources(), type.resourceId));
				Logger.log("bbb decoding resource", type.resourceId, R.drawable.grouped_cta_icon);
			}
		}
		return icon;
	}
	
	public View.OnClickListener getOnClickListener() {
		// getOnClickListener returns null when no link was given, so callers can skip attaching a
		// listener.
		return (onClick == null) ? null : new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = 
					new Intent("android.intent.action.VIEW", Uri.parse(onClick));
				v.getContext().startActivity(browserIntent);
				
			}
		};
	}

}
