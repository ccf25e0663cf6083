/*
 * Holds a lightweight game reference, keyed by logical package, for views that only need an icon
 * and a link. getGame looks up the full Game lazily in ModelCache. When that Game is found, its
 * icon and icon URL replace the stored imageUrl. Parceling keeps only the package and the resolved
 * URL.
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

public class GameMini extends Model implements Parcelable {
    private WebImage image;
	private Game game;
	private String logicalPackage;
	private String imageUrl;

	public GameMini(String logicalPackage, String imageUrl) {
		this.logicalPackage = logicalPackage;
		this.imageUrl = imageUrl;
		this.init();
	}

	public GameMini(Game game) {
		this.game = game;
		this.logicalPackage = this.game.getLogicalPackage();
		this.init();
	}

	public GameMini(JSONObject similarGameObj) throws JSONException {
		this.logicalPackage = similarGameObj.getString("logical_package");
		// Both keys are required; getString throws JSONException if either is missing.
		this.imageUrl = similarGameObj.getString("thumbnail_url_x80");
		this.init();
	}
	
	public GameMini(Parcel p) {
		readFromParcel(p);
	}
	
	public void init() {
		if (this.game != null) {
			this.game = ModelCache.getGame(logicalPackage);
		}
	}
	
	public SmartImage getImage() {
		SmartImage img;

		// getGame may fill the game field from the cache, so the branch below can read that field
		// directly.
		if (this.getGame() != null) {
			img = this.game.getIcon();
		} else {
			if (this.image == null) {
				// The WebImage is built once, so later calls return the same instance.
				this.image = new WebImage(imageUrl);
			}
			img = this.image;
		}
		
		return img;
	}
	
	public String getImageUrl() {
		return this.getGame() != null ? this.game.getIconUrl() : this.imageUrl;
	}

	public Game getGame() {
	    if (this.game == null) {
	        this.game = ModelCache.getGame(this.logicalPackage);
	    }
		return this.game;
	}

	public String getLogicalPackage() {
		return this.logicalPackage;
	}

	public String getUri() {
		return "heyzap://game/" + this.getLogicalPackage();
	}
	
	public void openActivity(Context context) {
		Uri uri = Uri.parse(getUri());
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.logicalPackage);
		// The resolved URL is written, so an instance built from a Game still has an icon URL
		// after unparceling.
		out.writeString(this.getImageUrl());
	}
	
	public void readFromParcel(Parcel in) {
		this.logicalPackage = in.readString();
		this.imageUrl = in.readString();
		this.init();
	}
}
