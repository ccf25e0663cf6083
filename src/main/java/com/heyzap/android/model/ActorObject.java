/*
 * Describes the actor of a stream entry, which is a game, a user, an icon or a text, together with
 * an optional title and image. The JSON constructor resolves games and users by id through
 * ModelCache, and the parcel methods round-trip the same fields. The icon, name and click-listener
 * methods branch on the type. The icon getters use the separate image URL instead of the resolved
 * object when that URL is present.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.heyzap.android.image.SmartImage;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ActorObject implements Parcelable {
	public enum ActorType {
		GAME, USER, ICON, TEXT;
		
		/**
		 * Matching ignores case, so "game" maps to GAME; an unknown name makes valueOf throw
		 * IllegalArgumentException.
		 */
		protected static ActorType create(String type) {
			return valueOf(type.toUpperCase());
		}
	}
	
	protected ActorObject.ActorType type;
	protected Object object = null;
	protected String title = null;
	protected IconImage iconImage = null;
	
	public ActorType getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns null for an actor of another type, rather than failing on the cast.
	 */
	public Game getGame() {
		return (type == ActorType.GAME) ? (Game) object : null; 
	}

	public User getUser() {
		return (type == ActorType.USER) ? (User) object : null; 
	}
	
	public ActorObject(Parcel p) {
		this.readFromParcel(p);
	}
	
	public ActorObject(ActorType type, Object object, String title) {
		this.type = type;
		this.object = object;
		this.title = title;
	}

	/**
	 * Throws JSONException if "type", or the field that its case needs, is missing.
	 */
	public ActorObject(JSONObject jobj) throws JSONException, ActorObjectException {
		
		String typeS = jobj.getString("type");
		this.type = ActorType.create(typeS);
		String info = null;
		if(jobj.has("image")) {
			this.iconImage = new IconImage(jobj.getJSONObject("image"));
		}

		switch(this.type) {
		case GAME:
			info = jobj.getString("id");
			// ModelCache may return null here; that is accepted only when an "image" entry has
			// supplied iconImage, otherwise the check below throws.
			this.object = ModelCache.getGame(info);
			break;
		case USER:
			info = jobj.getString("id");
			this.object = ModelCache.getUser(info);
			break;
		case ICON:
			info = jobj.getJSONObject("icon").toString();
			this.object = new IconImage(jobj.getJSONObject("icon"));
			break;
		case TEXT:
			info = jobj.getString("text");
			this.object = info;
			break;
		}

		if(this.object == null && this.iconImage == null) {
			throw new ActorObjectException("Unable to find ["+typeS+"] object in cache: " + info);
		}

		// The title defaults to the empty string, not null, when it is absent.
		this.title = jobj.optString("title", "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as type, title, object, image. readFromParcel must read in the same order.
		dest.writeValue(type.toString());
		dest.writeValue(title);
		dest.writeValue(object);
		dest.writeValue(iconImage);
	}
	
	public void readFromParcel (Parcel in){
		type= ActorType.create((String) in.readValue(null));
		title = (String) in.readValue(null);
		// The type is read first because it selects the class loader used to read the object.
		switch(this.type) {
		case GAME:
			object = in.readValue(Game.class.getClassLoader());
			break;
		case USER:
			object = in.readValue(User.class.getClassLoader());
			break;
		case ICON:
			object = in.readValue(IconImage.class.getClassLoader());
			break;
		case TEXT:
			object = in.readValue(null);
			break;
		default:
			break;
		}
		iconImage = (IconImage) in.readValue(IconImage.class.getClassLoader());
	}

	public static final Parcelable.Creator<ActorObject> CREATOR = new Creator<ActorObject>() {

		public ActorObject createFromParcel(Parcel source) {
			return new ActorObject(source);
		}

		public ActorObject[] newArray(int size) {
			return new ActorObject[size];
		}
	};

	
	public class ActorObjectException extends Exception {
		protected ActorObjectException(String message) {
			super(message);
		}
	}

	/**
	 * When an image URL is present, only GAME and USER produce an icon, and an ICON actor then
	 * gets null rather than its own icon. TEXT actors always get null.
	 */
	public SmartImage getSmallStreamIcon(Context context) {
		SmartImage iconImage = null;
		if(this.iconImage != null) {
			switch(this.type) {
			case GAME:
				iconImage = Game.getSmallStreamIcon(this.iconImage.url);
				break;
			case USER:
				iconImage = User.getSmallStreamIcon(this.iconImage.url);
				break;
			}
		} else if(this.object != null) {
			switch(this.type) {
			case GAME:
				iconImage = this.getGame().getSmallStreamIcon();
				break;
			case USER:
				iconImage = this.getUser().getSmallStreamIcon();
				break;
			case ICON:
				iconImage = ((IconImage)this.object).getIcon(context);
				break;
			}
		}
		return iconImage;
	}
	
	/**
	 * Makes the same choices as getSmallStreamIcon, except that users get the circle variant;
	 * games still use the plain small icon.
	 */
	public SmartImage getSmallCircleStreamIcon(Context context) {
		SmartImage iconImage = null;
		if(this.iconImage != null) {
			switch(this.type) {
			case GAME:
				iconImage = Game.getSmallStreamIcon(this.iconImage.url);
				break;
			case USER:
				iconImage = User.getSmallCircleStreamIcon(this.iconImage.url);
				break;
			}
		} else if(this.object != null) {
			switch(this.type) {
			case GAME:
				iconImage = this.getGame().getSmallStreamIcon();
				break;
			case USER:
				iconImage = this.getUser().getSmallCircleStreamIcon();
				break;
			case ICON:
				iconImage = ((IconImage)this.object).getIcon(context);
				break;
			}
		}
		return iconImage;
	}

	/**
	 * Uses only the resolved object and ignores iconImage, so an actor built only from an image
	 * returns null.
	 */
	public String getIconUrl() {
		if(this.object != null) {
			switch(this.type) {
			case GAME:
				return this.getGame().getIconUrl();
			case USER:
				return this.getUser().getIconUrl();
			}
		}
		return null;
	}
	
	public SmartImage getLargeStreamIcon(Context context) {
		SmartImage iconImage = null;
		if(this.iconImage != null) {
			switch(this.type) {
			case GAME:
				iconImage = Game.getLargeStreamIcon(this.iconImage.url);
				break;
			case USER:
				iconImage = User.getLargeStreamIcon(this.iconImage.url);
				break;
			}
		} else if(this.object != null) {
			switch(this.type) {
			case GAME:
				iconImage = this.getGame().getLargeStreamIcon();
				break;
			case USER:
				iconImage = this.getUser().getLargeStreamIcon();
				break;
			case ICON:
				iconImage = ((IconImage)this.object).getIcon(context);
				break;
			}
		}
		return iconImage;
	}

	/**
	 * Only ICON actors have an icon of their own; every other type returns null.
	 */
	public SmartImage getIcon(Context context) {
		if(this.object != null) {
			switch(this.type) {
			case ICON:
				return ((IconImage)this.object).getIcon(context);
			}
		}
		return null;
	}

	/**
	 * Returns the game name or the user's display name, and null for icons, text and unresolved
	 * actors.
	 */
	public String getName() {
		if(this.object != null) {
			switch(this.type) {
			case GAME:
				return this.getGame().getName();
			case USER:
				return this.getUser().getDisplayName();
			}
		}
		return null;
	}

	/**
	 * The listener of an explicit image takes priority over the type-based ones. The user listener
	 * calls getUser when clicked, not when it is created.
	 */
	public View.OnClickListener getDetailsClickListener() {
		if(this.iconImage != null) {
			return this.iconImage.getOnClickListener();
		} else if(this.type == ActorType.GAME && this.getGame() != null) {
			return this.getGame().getDetailsListener();
		} else if(this.type == ActorType.USER && this.getUser() != null) {
			return new View.OnClickListener() {
				public void onClick(View v) {
					getUser().openActivity(v.getContext());
				}
			};
		} else {
			return null;
		}
	}

	/**
	 * event must not be null. "details" gives the details listener. "interact" gives a listener
	 * only for a resolved game, which launches the game when it is installed and otherwise opens
	 * its market page. Any other value gives null.
	 */
	public View.OnClickListener parseActorObjectOnClick(String event) {
		if(event.equals("details")) {
			return getDetailsClickListener();
		} else if(event.equals("interact")) {
			if(this.type == ActorObject.ActorType.GAME && this.getGame() != null) {
				return new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (getGame().isInstalled()){
							getGame().launchSync(v.getContext(),null, true);
						} else {
							getGame().launchMarketPage(v.getContext());
						}
					}
				};
			}
		
		}
		return null;
	}

	
}
