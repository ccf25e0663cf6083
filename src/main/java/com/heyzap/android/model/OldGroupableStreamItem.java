/*
 * Models one activity-stream entry parsed from JSON, including nested grouped entries, an optional
 * Attachment and an optional SystemMessage, and parcels it so it can travel between Android
 * components. createOrUpdate looks the item up by id in ModelCache and either re-runs initialize
 * on the cached instance or builds a new one, which registers itself in the cache. Like state
 * combines the per-item userLikes flag with a static list of ids liked in this process that every
 * instance shares. setLike updates that state and the like button before posting to the server.
 * getOnClickListener turns the on_click string into a listener that opens the details screen or
 * hands off to the anchor or ballast actor.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckedTextView;

import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class OldGroupableStreamItem implements Parcelable, ReportDialog.ReportableItem {
	/**
	 * Ids liked in this process, shared by every instance, so isLikedByUser stays true even when a
	 * fresh copy of the item arrives with user_likes false; clearRecentLikes empties it.
	 */
	protected static List<Integer> recentlyLiked = new ArrayList<Integer>();

	/**
	 * Parcelable needs this creator; it rebuilds through the Parcel constructor, which reads
	 * fields in the same order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<OldGroupableStreamItem> CREATOR = new Parcelable.Creator<OldGroupableStreamItem>() {
		public OldGroupableStreamItem createFromParcel(Parcel in) {
			return new OldGroupableStreamItem(in); 
		}

		public OldGroupableStreamItem[] newArray(int size) {
			return new OldGroupableStreamItem[size];
		}
	}; 
	
	protected String streamId = null;
	protected int id = 0;
	/**
	 * Stays null unless the JSON carried a "grouped" key; getOnClickListener treats null as an
	 * ungrouped item, and addToGroupedItems needs it non-null.
	 */
	protected ArrayList<OldGroupableStreamItem> groupedItems = null;
	protected int comments = 0,
	likes = 0;
	protected Date time = null;
	protected String title = null,
	type = null,
	streamType = null,
	city = null,
	timeAgo = null;
	protected int more = 0;
	/**
	 * Boxed so that a missing "position" stays null; getPosition unboxes it, so call that only
	 * after a "position" key was parsed.
	 */
	protected Integer position = null;
	protected boolean userLikes = false,
				reportable = true,
				deletable = false;
	/**
	 * Holds JSON keys that initialize does not recognise; it is created on the first such key and
	 * stays null if every key is known.
	 */
	protected HashMap<String, Object> otherAttributes = null;
	protected String onClick = null;
	protected ActorObject anchor = null,
						  groupBallast = null,
	                      ballast = null;
	protected User creator = null,
				 wallUser = null,
	             secondaryUser = null;
	protected String likerUsername = null;
	protected Attachment attachment = null;
	protected SystemMessage message = null;
	
	private int LOGIN_ON_LIKE = 99;
	
	public OldGroupableStreamItem(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The item is cached only after initialize returns, so a parse that throws leaves nothing in
	 * ModelCache; grouped children built in initialize register themselves through this same
	 * constructor.
	 */
	protected OldGroupableStreamItem(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
		initialize(streamId, jobj);
		ModelCache.addGroupableStreamItem(this);
	}
	
	// Create a new GroupableStreamItem or update existing values in ModelCache.
	public static OldGroupableStreamItem createOrUpdate(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
		// An entry without "id" is looked up under 0.
		OldGroupableStreamItem streamItemRequired = ModelCache.getOldGroupableStreamItem(jobj.optInt("id", 0));
		if (streamItemRequired != null) {
			// Reusing the cached object lets holders of the old reference see the new values;
			// initialize overwrites only the fields whose keys appear, so fields absent from this
			// JSON keep their earlier values.
			streamItemRequired.initialize(streamId, jobj);
		}
		else {
			streamItemRequired = new OldGroupableStreamItem(streamId, jobj);
		}
		return streamItemRequired;
	}
	
	/**
	 * Visits each key once and dispatches on its name; typed getters such as getInt throw
	 * JSONException when a known key holds the wrong type, and unknown keys fall through to
	 * otherAttributes.
	 */
	protected void initialize(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
		this.streamId = streamId;
		Iterator<String> keys = jobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("id")) {
				id = jobj.getInt("id");
			}
			else if (key.equals("time")) {
				// The JSON time is in seconds and Date takes milliseconds, so 1300000000 becomes
				// 1300000000000; the product is computed as a long because getLong returns long.
				time = new Date(1000*jobj.getLong("time"));
			}
			else if (key.equals("likes")) {
				likes = new Integer(jobj.getInt("likes"));
			}
			else if (key.equals("comments")) {
				comments = new Integer(jobj.getInt("comments"));
			}
			else if (key.equals("ballast")) {
				ballast = new ActorObject(jobj.getJSONObject("ballast"));
			}
			else if (key.equals("creator_username")) {
				// Users are resolved through ModelCache by username rather than built from nested
				// JSON.
				creator = ModelCache.getUser(jobj.getString("creator_username"));
			}
			else if (key.equals("wall_username")) {
				wallUser = ModelCache.getUser(jobj.getString("wall_username"));
			}
			else if (key.equals("secondary_user")) {
				secondaryUser = ModelCache.getUser(jobj.getString("secondary_user"));
			}
			else if (key.equals("liker_username")) {
				likerUsername = jobj.getString("liker_username");
			}
			else if (key.equals("anchor")) {
				anchor = new ActorObject(jobj.getJSONObject("anchor"));
			}
			else if (key.equals("group_ballast")) {
				groupBallast = new ActorObject(jobj.getJSONObject("group_ballast"));
			}
			else if (key.equals("title")) {
				title = jobj.getString("title");
			}
			else if (key.equals("type")) {
				type = jobj.getString("type");
			}
			else if (key.equals("stream_type")) {
				streamType = jobj.getString("stream_type");
			}
			else if (key.equals("city")) {
				city = jobj.getString("city");
			}
			else if (key.equals("time_ago")) {
				timeAgo = jobj.getString("time_ago");
			}
			else if (key.equals("more")) {
				more = jobj.getInt("more");
			}
			else if (key.equals("position")) {
				position = jobj.getInt("position");
			}
			else if (key.equals("user_likes")) {
				userLikes = jobj.getBoolean("user_likes");
			}
			else if (key.equals("reportable")) {
				reportable = jobj.getBoolean("reportable");
			}
			else if (key.equals("deletable")) {
				deletable = jobj.getBoolean("deletable");
			}
			else if (key.equals("grouped")) {
				// A "grouped" key replaces any earlier list instead of appending to it. Children
				// share this item's streamId and are built with the constructor, so each one is
				// added to ModelCache as a new object rather than merged through createOrUpdate.
				groupedItems = new ArrayList<OldGroupableStreamItem>();
				JSONArray jgrouped = jobj.getJSONArray("grouped");
				int length = jgrouped.length();
				for (int i=0; i<length; i++) {
					groupedItems.add(new OldGroupableStreamItem(streamId, jgrouped.getJSONObject(i)));
				}
			}
			else if (key.equals("attachment")) {
				attachment = new Attachment(jobj.getJSONObject("attachment"));
			}
			else if (key.equals("system_message")) {
				message = new SystemMessage(jobj.getJSONObject("system_message"));
			}
			else if (key.equals("on_click")) {
				onClick = jobj.getString("on_click");
			}
			else {
				if (otherAttributes == null) {
					otherAttributes = new HashMap<String, Object>();
				}
				// The raw JSON value is stored, so it may be a nested JSONObject or JSONArray as
				// well as a primitive.
				otherAttributes.put(key, jobj.get(key));
			}
			
		}
		
	}
	/**
	 * Parcel has no keys, so readFromParcel must read these fields in exactly this order. Booleans
	 * are written as the strings "true" and "false", and readFromParcel turns them back with
	 * equals("true").
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeValue(groupedItems);
		dest.writeInt(comments);
		dest.writeInt(likes);
		// Parcelling requires time to be set, and only a parsed "time" key or readFromParcel sets
		// it.
		dest.writeLong(time.getTime());
		dest.writeValue(title);
		dest.writeValue(type);
		dest.writeValue(streamType);
		dest.writeValue(city);
		dest.writeValue(timeAgo);
		dest.writeValue(userLikes ? "true": "false");
		dest.writeValue(deletable ? "true": "false");
		dest.writeValue(reportable ? "true": "false");
		dest.writeValue(otherAttributes);
		dest.writeValue(anchor);
		dest.writeValue(groupBallast);
		dest.writeValue(ballast);
		dest.writeValue(creator);
		dest.writeValue(wallUser);
		dest.writeValue(secondaryUser);
		dest.writeValue(attachment);
		dest.writeValue(message);
		dest.writeValue(onClick);
	}

	@SuppressWarnings("unchecked")
	public void readFromParcel(Parcel in) {
		id = in.readInt(); 
		// This class's loader lets Parcel rebuild the nested list of items.
		groupedItems = (ArrayList<OldGroupableStreamItem>) in.readValue(OldGroupableStreamItem.class.getClassLoader());
		comments = in.readInt();
		likes = in.readInt();
		time = new Date(in.readLong());
		title = (String) in.readValue(null);
		type = (String) in.readValue(null);
		streamType = (String) in.readValue(null);
		city = (String) in.readValue(null);
		timeAgo = (String) in.readValue(null);
		// Any stored string other than "true" reads back as false.
		userLikes = ((String) in.readValue(null)).equals("true");
		deletable = ((String) in.readValue(null)).equals("true");
		reportable = ((String) in.readValue(null)).equals("true");
		otherAttributes = (HashMap<String, Object>) in.readValue(null);
		anchor = (ActorObject) in.readValue(ActorObject.class.getClassLoader());
		groupBallast = (ActorObject) in.readValue(ActorObject.class.getClassLoader());
		ballast = (ActorObject) in.readValue(ActorObject.class.getClassLoader());
		creator = (User) in.readValue(User.class.getClassLoader());
		wallUser = (User) in.readValue(User.class.getClassLoader());
		secondaryUser = (User) in.readValue(User.class.getClassLoader());
		attachment = (Attachment) in.readValue(Attachment.class.getClassLoader());
		message = (SystemMessage) in.readValue(SystemMessage.class.getClassLoader());
		onClick = (String) in.readValue(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Date getTime() {
		return time;
	}
	
	public Integer getLikes() {
		return likes;
	}
	
	public Integer getComments() {
		return comments;
	}
	
	public void setComments(int comments) {
		this.comments = comments;
	}
	
	public String getStreamId() {
		return streamId;
	}

	public int getId() {
		return id;
	}

	public int getMoreCount() {
		return more;
	}
	
	public void reduceMoreCount(int byAmount) {
		more = more - byAmount;
	}
	
	public ActorObject getAnchor() {
		return anchor;
	}
	
	public ActorObject getGroupBallast() {
		// Falls back to ballast when no group_ballast was parsed.
		return groupBallast == null ? ballast : groupBallast;
	}
	
	public ActorObject getBallast() {
		return ballast;
	}

	public Object getAttribute(String attribute) {
		// Requires otherAttributes to exist, which happens only after at least one unrecognised
		// key was parsed.
		return otherAttributes.get(attribute);
	}
	
	public Attachment getAttachment() {
		return attachment;
	}
	
	public ArrayList<OldGroupableStreamItem> getGroupedStreamItems() {
		return groupedItems;
	}
	
	public SystemMessage getMessage() {
		return message;
	}
	
	public String getOnClick() {
		return onClick;
	}

	public void addToGroupedItems(OldGroupableStreamItem item) {
		groupedItems.add(item);
	}
	
	public boolean isLikedByUser() {
		// True if the server reported a like or the id was liked earlier in this process.
		return userLikes || OldGroupableStreamItem.recentlyLiked.contains(id);
	}
	
	protected void markLiked() {
		// Guarded by the server flag, so repeating the call does not raise the count twice; adding
		// the id to the shared list makes other copies of the item report liked.
		if (!userLikes) {
			userLikes = true;
			OldGroupableStreamItem.recentlyLiked.add(id);
			likes += 1;
		}
	}
	
	protected void markUnliked() {
		// Guarded by isLikedByUser, so an item liked only through recentlyLiked can still be
		// unliked. Passing an Integer makes List.remove drop the element equal to id; an int
		// argument would remove by index instead.
		if (isLikedByUser()) {
			userLikes = false;
			OldGroupableStreamItem.recentlyLiked.remove(new Integer(id));
			likes -= 1;
		}
	}

	/**
	 * The local like state and the button change before the request is sent, and nothing here
	 * reverts them if the request fails. likeItem picks the "stream_like" or "stream_unlike"
	 * endpoint with a stream_item_id parameter. The caller's handler is optional, and each
	 * callback is forwarded only when it is non-null.
	 */
	public void setLike(boolean likeItem, final Context context, CheckedTextView likeButton, boolean alwaysSayLike, final HeyzapResponseHandler responseHandler) {
		if (likeItem){
			markLiked();
		}
		else {
			markUnliked();
		}
	    if (likeButton != null) {
	    	configureLikeButton(likeButton, alwaysSayLike);
	    }
		HeyzapRequestParams params = new HeyzapRequestParams("stream_item_id", String.valueOf(id));
		HeyzapRestClient.post(context, likeItem ? "stream_like" : "stream_unlike", params, new HeyzapResponseHandler() {
	        @Override 
	        public void onSuccess(org.json.heyzap.JSONObject response) {   
	        	if (responseHandler != null) {
	        		responseHandler.onSuccess(response);
	        	}
	        }

	        @Override
	        public void onFailure(Throwable e) {
	        	if (responseHandler != null) {
	        		responseHandler.onFailure(e);
	        	}
	        }
	        
	        @Override
	        public void onFinish() {
	          // The base onFinish runs before the caller's handler is told.
	          super.onFinish();
	          if (responseHandler != null) {
	        	  responseHandler.onFinish();
	          }
	        }
	    });
	}
	
	/**
	 * The checked state and text colour follow isLikedByUser. The text reads "like" when the count
	 * is zero or alwaysSayLike is set; otherwise it shows the number, so three likes display "3".
	 */
	public void configureLikeButton(CheckedTextView likeButton, boolean alwaysSayLike) {
		if (isLikedByUser()) {
			likeButton.setChecked(true);
	        likeButton.setTextColor(Color.WHITE);
		}
		else {
			likeButton.setChecked(false);
			likeButton.setTextColor(-11235648);
		}
		if (getLikes() == 0 || alwaysSayLike) {
			likeButton.setText("like");
		}
		else {
			likeButton.setText(String.valueOf(getLikes()));
		}
	}
	
	public static void clearRecentLikes() {
		OldGroupableStreamItem.recentlyLiked.clear();
	}

	public String getStreamType() {
		return streamType;
	}
	

	public boolean isDeletable() {
		return deletable;
	}

	public boolean isReportable() {
		return reportable;
	}
	
	public int getPosition() {
		return position;
	}

	public String getType() {
		return type;
	}
	
	public String getTimeAgo() {
		return timeAgo;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getTimeAndCity() {
		// With timeAgo "5 minutes ago" and city "Boston" this gives "5 minutes ago near Boston";
		// without a city it returns timeAgo alone.
		return city != null ? String.format("%s near %s", timeAgo, city) : timeAgo;
	}

	public User getUserThatCreatedStreamObj() {
		return this.creator;
	}
	
	@Override
	public String getUsernameThatCreatedItem() {
		// Requires a creator, which is set only by a parsed creator_username or by readFromParcel.
		return this.creator.getUsername();
	}

	public User getWallUser() {
		return this.wallUser;
	}

	@Override
	public String getItemIdName() {
		// This name is paired with getItemId to identify the item in a ReportDialog report.
		return "stream_obj_id";
	}

	@Override
	public String getItemId() {
		return String.valueOf(id);
	}

	/**
	 * on_click has the form "target:action" and is split on colons. "stream_details" opens the
	 * details screen. "anchor:x" and "ballast:x" pass x to that actor's parseActorObjectOnClick
	 * when the actor exists. Any other first token, or no on_click at all, opens details only for
	 * items with no grouped list. In every remaining case the result is null, for example "anchor"
	 * with no action part.
	 */
	public View.OnClickListener getOnClickListener() {
		if (this.getOnClick() != null) {
			String[] tokens = this.getOnClick().split(":");
			if (this != null && tokens != null && tokens.length >= 1) {
				if (tokens[0].equals("stream_details")) {
					return getStreamDetailsOnClickListener();
				}
				else {
					if (tokens[0].equals("anchor")) {
						if (tokens.length >= 2 && this.getAnchor() != null) {
							return this.getAnchor().parseActorObjectOnClick(tokens[1]);
						}
					}
					else if (tokens[0].equals("ballast")) {
						if (tokens.length >= 2 && this.getBallast() != null) {
							return this.getBallast().parseActorObjectOnClick(tokens[1]);
						}
					}
					else {
						if (this.getGroupedStreamItems() == null) {
							return this.getStreamDetailsOnClickListener();
						}
					}
				}
			}
		}
		else {
			if (this.getGroupedStreamItems() == null) {
				return this.getStreamDetailsOnClickListener();
			}					
		}
		return null;
	}
	
	public View.OnClickListener getStreamDetailsOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the id travels, as the "streamItemId" extra, not the parcelled item.
				Intent intent = new Intent(v.getContext(), GroupableStreamDetails.class);
				intent.putExtra("streamItemId", getId());
				v.getContext().startActivity(intent);						
			}
		};
	}

	public String getLikerUsername() {
		return likerUsername ;
	}

	public void setLikerUsername(String likerUsername) {
		this.likerUsername = likerUsername;
	}
	
	public boolean hasGame() {
		// ActorType values are compared by identity, so any ballast whose type is not GAME, or a
		// missing ballast, gives false.
		return ballast != null && ballast.type == ActorObject.ActorType.GAME;
	}
	
	public User getSecondaryUser() {
		return this.secondaryUser;
	}
	
	/**
	 * Applies only to a registered current user and compares usernames. ballastIsCurrentUser is
	 * computed from the secondary user, not from ballast. getAnchor() is dereferenced without a
	 * null check, so the item must have an anchor when this is called.
	 */
	public boolean includesCurrentUser() {
		if (CurrentUser.isRegistered()) {
			boolean anchorIsCurrentUser = getAnchor().getUser() != null && getAnchor().getUser().getUsername() != null && getAnchor().getUser().getUsername().equals(CurrentUser.get().getUsername());
			boolean ballastIsCurrentUser = getSecondaryUser() != null && getSecondaryUser().getUsername() != null && getSecondaryUser().getUsername().equals(CurrentUser.get().getUsername());
			if (anchorIsCurrentUser || ballastIsCurrentUser) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Optional payload taken from the "attachment" key; the constructor sets only the fields whose
	 * keys are present and leaves the rest null.
	 */
	public static class Attachment implements Parcelable {
		
		public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
			public Attachment createFromParcel(Parcel in) {
				return new Attachment(in); 
			}

			public Attachment[] newArray(int size) {
				return new Attachment[size];
			}
		}; 
		
		protected String message = null,
		 				 heyzapMessage = null,
		 				 screenshotURL = null,
		 				 iconText = null;
		protected IconImage icon = null;
		protected SmartImage screenshot = null;
		
		public Attachment(Parcel in) {
			readFromParcel(in);
		}
		
		protected Attachment(JSONObject jobj) throws JSONException {
			if (jobj.has("icon")) {
				this.icon = new IconImage(jobj.getJSONObject("icon"));
			}
			if (jobj.has("message")) {
				this.message = jobj.getString("message");
			}
			if (jobj.has("heyzap_message")) {
				this.heyzapMessage = jobj.getString("heyzap_message");
			}
			if (jobj.has("screenshot")) {
				this.screenshotURL = jobj.getString("screenshot");
			}
			if (jobj.has("icon_text")) {
				this.iconText = jobj.getString("icon_text");
			}
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeValue(message);
			dest.writeValue(heyzapMessage);
			dest.writeValue(screenshotURL);
			dest.writeValue(iconText);
			dest.writeValue(icon);
		}

		public void readFromParcel(Parcel in) {
			message = (String) in.readValue(null); 
			heyzapMessage = (String) in.readValue(null);
			screenshotURL = (String) in.readValue(null);
			iconText = (String) in.readValue(null);
			icon = (IconImage) in.readValue(IconImage.class.getClassLoader()); 
		}

	
		@Override
		public int describeContents() {
			return 0;
		}
		
		public String getMessage() {
			return this.message;
		}

		public String getHeyzapMessage() {
			return this.heyzapMessage;
		}

		public String getIconText() {
			return this.iconText;
		}
		
		public SmartImage getScreenshot() {
			// The image is built on the first call and reused after that; it stays null when no
			// screenshot URL was parsed.
			if (this.screenshotURL != null && this.screenshot == null) {
				this.screenshot = new WebImage(this.screenshotURL);
			}
			return this.screenshot;
		}

		public String getScreenshotUrl() {
			return this.screenshotURL;
		}
		
		public SmartImage getIcon(Context context) {
			// Delegates to the IconImage with the given context, and returns null when no "icon"
			// key was present.
			return this.icon != null ? this.icon.getIcon(context) : null;
		}

		
	}
	
	/**
	 * Text with an optional icon, taken from the "system_message" key; it parses and parcels the
	 * same way as Attachment, with fewer fields.
	 */
	public static class SystemMessage implements Parcelable {
		public static final Parcelable.Creator<SystemMessage> CREATOR = new Parcelable.Creator<SystemMessage>() {
			public SystemMessage createFromParcel(Parcel in) {
				return new SystemMessage(in); 
			}

			public SystemMessage[] newArray(int size) {
				return new SystemMessage[size];
			}
		}; 
		
		protected String message = null;
		protected IconImage icon = null;
		
		public SystemMessage(Parcel in) {
			readFromParcel(in);
		}
		
		protected SystemMessage(JSONObject jobj) throws JSONException {
			if (jobj.has("icon")) {
				this.icon = new IconImage(jobj.getJSONObject("icon"));
			}
			if (jobj.has("message")) {
				this.message = jobj.getString("message");
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeValue(message);
			dest.writeValue(icon);
		}

		public void readFromParcel(Parcel in) {
			message = (String) in.readValue(null); 
			icon = (IconImage) in.readValue(IconImage.class.getClassLoader()); 
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public String getMessage() {
			return this.message;
		}

		public SmartImage getIcon(Context context) {
			return this.icon != null ? this.icon.getIcon(context) : null;
		}
		
	}
}
