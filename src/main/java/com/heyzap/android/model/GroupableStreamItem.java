/*
 * Turns server JSON into a mutable stream item and builds the pieces of UI that show it.
 * createOrUpdate looks the id up in ModelCache and either re-runs initialize on the cached object
 * or makes a new one. Because initialize only sets fields whose keys are present, a partial update
 * leaves every other field as it was. Each item can hold grouped child items, a list of typed
 * RenderableRows, comment rows and a "more" row. Each nested row class takes a view from ViewPool,
 * or creates one, and fills it in render. Like state is marked locally first, kept in a static
 * list shared by every instance, and then posted to the server.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.feedlette.ViewPool;
import com.heyzap.android.feedlette.groupedstream.CommentRow;
import com.heyzap.android.feedlette.groupedstream.GameBannerRow;
import com.heyzap.android.feedlette.groupedstream.GameRow;
import com.heyzap.android.feedlette.groupedstream.GroupedStreamRow;
import com.heyzap.android.feedlette.groupedstream.MoreCommentsRow;
import com.heyzap.android.feedlette.groupedstream.MoreItemsRow;
import com.heyzap.android.feedlette.groupedstream.PictureRow;
import com.heyzap.android.feedlette.groupedstream.ProfilePostRow;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * A stream item that may group other stream items of similar types.
 *
 * This can be represented by a GroupedStreamRow
 *
 */
public class GroupableStreamItem implements ReportDialog.ReportableItem {
	// Ids of items liked locally since the last clear
	protected static List<Integer> recentlyLiked = new ArrayList<Integer>();

    /**
     * Not read from JSON; it changes only through setSubscribed.
     */
    private boolean subscribed;
	/**
	 * Supplied by the caller; children built from "grouped" or "items" get their own "id" string
	 * here.
	 */
	protected String streamId = null;
    /**
     * Stays 0 when the JSON has no "id"; such items are never put in ModelCache.
     */
    protected int id = 0;
    /**
     * Stays null unless the JSON has "grouped". Whether it is null or empty is what hasGrouped and
     * getOnClickListener test.
     */
    protected ArrayList<GroupableStreamItem> groupedItems = null;
    protected int comments = 0;
    protected int likes = 0;
    /**
     * Built from a count of seconds in the JSON.
     */
    protected Date time = null;
    protected String title = null;
    protected Spannable titleHtml = null;
    protected Spannable metadataHtml = null;
    protected String type = null;
    protected String streamType = null;
    protected String city = null;
    protected String timeAgo = null;
    /**
     * Server-supplied count. reduceMoreCount lowers it with no floor.
     */
    protected int more = 0;
    /**
     * Boxed so it can stay null when the JSON has no "position". getPosition unboxes it, so only
     * call that on items whose JSON had one.
     */
    protected Integer position = null;
    /**
     * Server flag. isLikedByUser also checks the shared recentlyLiked list.
     */
    protected boolean userLikes = false;
    protected boolean reportable = true;
    protected boolean deletable = false;
    protected HashMap<String, Object> otherAttributes = null;
    /**
     * Colon-separated action such as "anchor:x", parsed by getOnClickListener.
     */
    protected String onClick = null;

    protected ActorObject anchor = null;
    protected ActorObject starboardAnchor = null;
    /**
     * getGroupBallast prefers this and falls back to ballast when it is null.
     */
    protected ActorObject groupBallast = null;
    protected ActorObject ballast = null;
    protected Achievement achievement = null;
    protected User creator = null;
    protected String creatorUsername = null;
    protected User wallUser = null;
    protected String wallUsername = null;
    protected User secondaryUser = null;
	protected String likerUsername = null;
	/**
	 * Only typed rows that rowFromJSON recognises end up here; unknown or malformed rows are
	 * dropped.
	 */
	protected List<RenderableRow> rows = null;
    protected List<RenderableRow> commentRows = null;
	/**
	 * Built only when the server's comment count exceeds the number of comment rows sent.
	 */
	protected MoreCommentRenderableRow moreCommentsRow = null;
	/**
	 * Request code handed to startActivityForResult when a logged-out user taps like.
	 */
	private int LOGIN_ON_LIKE = 99;

	/**
	 * Set on children made from "grouped" or "items"; isGrouped is true only for them, not for the
	 * item that holds them.
	 */
	private GroupableStreamItem parent = null;
	/**
	 * Parsed only when the JSON also has "grouped".
	 */
	private MoreItemsRenderableRow moreItemsRow = null;

    /**
     * initialize runs before caching, so any children built inside it are cached before their
     * parent. Items without an "id" work but are never cached.
     */
    protected GroupableStreamItem(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
        initialize(streamId, jobj);
        if(jobj.has("id")){
            ModelCache.addGroupableStreamItem(this);
        }
    }

    /**
     * For JSON with id 42 that is already cached, the same object is re-initialized, so anything
     * that holds it sees the new values. Without a cached match, or without an "id", a new item is
     * built. optInt falls back to 0 if "id" is not numeric.
     */
    public static GroupableStreamItem createOrUpdate(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
        GroupableStreamItem streamItemRequired = null;
        if(jobj.has("id")){
            streamItemRequired = ModelCache.getGroupableStreamItem(jobj.optInt("id", 0));
        }

        if(streamItemRequired != null){
            streamItemRequired.initialize(streamId, jobj);
        } else {
            streamItemRequired = new GroupableStreamItem(streamId, jobj);
        }
        return streamItemRequired;
    }

    /**
     * Every key is guarded by has(), so a partial update on a cached item changes only the keys it
     * carries. A JSONException or ActorObjectException from any field, including a grouped child,
     * stops the rest of the parse and reaches the caller.
     */
    protected void initialize(String streamId, JSONObject jobj) throws JSONException, ActorObject.ActorObjectException {
        this.streamId = streamId;
        if(jobj.has("id")){
            this.id = jobj.getInt("id");
        }
        if(jobj.has("time")){
            // The server value is in seconds while Date takes milliseconds, hence the factor of
            // 1000.
            this.time = new Date(jobj.getLong("time") * 1000);
        }
        if(jobj.has("likes")){
            this.likes = new Integer(jobj.getInt("likes"));
        }
        if(jobj.has("comments")){
            this.comments = new Integer(jobj.getInt("comments"));
        }
        if(jobj.has("anchor")){
            this.anchor = new ActorObject(jobj.getJSONObject("anchor"));
        }
        if(jobj.has("starboard_anchor")){
            this.starboardAnchor = new ActorObject(jobj.getJSONObject("starboard_anchor"));
        }
        if(jobj.has("ballast")){
            this.ballast = new ActorObject(jobj.getJSONObject("ballast"));
        }
        if(jobj.has("creator_username")){
            this.creatorUsername = jobj.getString("creator_username");
            // The cache may have no such user, leaving creator null. getUserThatCreatedStreamObj
            // builds a bare User from creatorUsername in that case.
            this.creator = ModelCache.getUser(jobj.getString("creator_username"));
        }
        if(jobj.has("wall_username")){
            this.wallUsername = jobj.getString("wall_username");
            this.wallUser = ModelCache.getUser(jobj.getString("wall_username"));
        }
        if(jobj.has("secondary_user")){
            this.secondaryUser = ModelCache.getUser(jobj.getString("secondary_user"));
        }
        if(jobj.has("liker_username")){
            this.likerUsername = jobj.getString("liker_username");
        }
        if(jobj.has("title")){
            this.title = jobj.getString("title");
            // Rich text is rebuilt only when a new title arrives, so title and titleHtml stay in
            // step.
            this.titleHtml = HeyzapTextView.makeHtmlText(this.title);
        }
        if(jobj.has("type")){
            this.type = jobj.getString("type");
        }
        if(jobj.has("stream_type")){
            this.streamType = jobj.getString("stream_type");
        }
        if(jobj.has("city")){
            this.city = jobj.getString("city");
        }
        if(jobj.has("time_ago")){
            this.timeAgo = jobj.getString("time_ago");
        }
        if(jobj.has("more")){
            this.more = jobj.getInt("more");
        }
        if(jobj.has("position")){
            this.position = jobj.getInt("position");
        }
        if(jobj.has("user_likes")){
            this.userLikes = jobj.getBoolean("user_likes");
        }
        if(jobj.has("reportable")){
            this.reportable = jobj.getBoolean("reportable");
        }
        if(jobj.has("deletable")){
            this.deletable = jobj.getBoolean("deletable");
        }
        // A fresh list replaces any earlier children on each update that carries "grouped".
        if(jobj.has("grouped")){
            groupedItems = new ArrayList<GroupableStreamItem>();
            JSONArray jgrouped = jobj.getJSONArray("grouped");
            for(int i = 0, length = jgrouped.length(); i < length; i++){
            	JSONObject gsi = jgrouped.getJSONObject(i);
            	// Goes through the constructor, not createOrUpdate, so an existing cached child
            	// with the same id is not updated in place; the new child replaces it in the
            	// cache.
            	GroupableStreamItem child = new GroupableStreamItem(gsi.getString("id"), gsi);
            	// Marks the child so its isGrouped returns true.
            	child.setParent(this);
                groupedItems.add(child);
            }

			// Read only inside the "grouped" branch. A "more_items" key without "grouped" is
			// ignored.
			if(jobj.has("more_items")){
				this.moreItemsRow = new MoreItemsRenderableRow(jobj.getJSONObject("more_items"), this);
			}
        }
        if(jobj.has("on_click")){
            this.onClick = jobj.getString("on_click");
        }
        if(jobj.has("achievement")){
            this.achievement = new Achievement(jobj.getJSONObject("achievement"));
        }
        // A fresh list replaces earlier rows whenever "rows" is present.
        if(jobj.has("rows")){
			rows = new ArrayList<RenderableRow>();
			int size = jobj.getJSONArray("rows").length();
			for (int i=0; i < size; i++) {
				JSONObject rowJ = jobj.getJSONArray("rows").getJSONObject(i);
				// Each row's JSONException is logged and that row skipped, so one bad row does not
				// drop the rest. rowFromJSON returns null for unknown types, and those are skipped
				// too.
				try {
					RenderableRow row = RenderableRow.rowFromJSON(rowJ, this);
					if(row != null){
						rows.add(row);
					}
				} catch (JSONException e) {
					Logger.log("bbb JSON EXception", e);
					Logger.log("bbb ", rowJ);
				}
			}
        }

        // Must run after "comments" is parsed above, because the more-comments count below is
        // derived from it.
        if(jobj.has("comment_rows")){
            commentRows = new ArrayList<RenderableRow>();
            int size = jobj.getJSONArray("comment_rows").length();
            for (int i=0; i < size; i++) {
                JSONObject rowJ = jobj.getJSONArray("comment_rows").getJSONObject(i);
                // CommentRenderableRow throws JSONException when its anchor is missing or
                // unparseable, so such comments are logged and left out.
                try {
                    RenderableRow commentRow = new CommentRenderableRow(rowJ);

                    if(commentRow != null){
                        commentRows.add(commentRow);
                    }
                } catch (JSONException e) {
                    Logger.log("bbb JSON EXception", e);
                    Logger.log("bbb ", rowJ);
                }
            }

			// With comments = 10 and 3 comment rows, a more row showing 7 is built. With no
			// comment rows at all, none is built whatever the count.
			if(commentRows.size() > 0){
				if(this.comments > commentRows.size()){
					// Null JSON is accepted by RenderableRow, so this row gets only the default
					// type and onClick.
					moreCommentsRow = new MoreCommentRenderableRow(null);
					moreCommentsRow.setMoreCommentsCount(comments - commentRows.size());
				}
			}
        }
    }

    public String getTitle(){
        return this.title;
    }

    public Spannable getTitleHtml(){
        return this.titleHtml;
    }

    public Date getTime(){
        return this.time;
    }

    public Integer getLikes(){
        return this.likes;
    }

    public Integer getComments(){
        return this.comments;
    }

    public void setComments(int comments){
        this.comments = comments;
    }

    public String getStreamId(){
        return this.streamId;
    }

    public int getId() {
        return this.id;
    }

    public int getMoreCount() {
        return this.more;
    }

    /**
     * Subtracts with no clamp, so the count can go below zero.
     */
    public void reduceMoreCount(int byAmount) {
        this.more -= byAmount;
    }

    public ActorObject getAnchor(){
        return this.anchor;
    }

    public ActorObject getStarboardAnchor(){
        return this.starboardAnchor;
    }

    /**
     * Falls back to ballast whenever groupBallast is null.
     */
    public ActorObject getGroupBallast(){
        return (this.groupBallast == null) ? this.ballast : this.groupBallast;
    }

    public ActorObject getBallast(){
        return this.ballast;
    }

    public Object getAttribute(String attribute){
        return this.otherAttributes.get(attribute);
    }

    public ArrayList<GroupableStreamItem> getGroupedStreamItems(){
        return this.groupedItems;
    }

    public String getOnClick(){
        return this.onClick;
    }

    /**
     * Works only on items whose JSON had "grouped"; otherwise the list is null.
     */
    public void addToGroupedItems(GroupableStreamItem item){
        this.groupedItems.add(item);
    }

    /**
     * True if the server says so or if this id was liked locally since the last clearRecentLikes.
     * The list is static and keyed by id, so every instance with the same id shares the local
     * state, including all id-0 items.
     */
    public boolean isLikedByUser(){
        return this.userLikes || recentlyLiked.contains(this.id);
    }

    //Toggle like - note this does not send out a request
    protected void markLiked(){
        // Guards only on the server flag, then records the id in the shared list and bumps the
        // count so the UI can update before any response.
        if(this.userLikes == false){
            this.userLikes = true;
            recentlyLiked.add(this.id);
            this.likes++;
        }
    }

    /**
     * Guards on isLikedByUser, so a like known only from the shared list can also be undone.
     */
    protected void markUnliked(){
        if(this.isLikedByUser()){
            this.userLikes = false;
            // Boxing forces the remove(Object) overload; remove(int) would delete by index, so for
            // id 5 it would drop the sixth entry. The loop removes every copy, since the list can
            // hold the same id more than once.
            while(recentlyLiked.remove(new Integer(this.id))){}
            this.likes--;
        }
    }

    /**
     * Uses the default logged-out analytics event and no extra analytics pair.
     */
    public void setLike(final Context context, boolean likeItem, final HeyzapResponseHandler responseHandler) {
		setLike(context, likeItem, responseHandler, "like-from-stream-toggled-not-loggedin", null, null);
	}

	/**
	 * Logged-out users get an analytics event and the sign-in screen, and nothing else changes.
	 * Registered users get a local mark first, then an analytics event, then a POST to stream_like
	 * or stream_unlike with stream_item_id. The wrapper handler only forwards the callbacks and
	 * never changes the like state.
	 */
	public void setLike(final Context context, boolean likeItem, final HeyzapResponseHandler responseHandler, String loggedOutAnalyticsName, String extraKey, String extraValue) {

		if(!CurrentUser.isRegistered()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("stream_type", getStreamType());
			if (extraKey!=null && extraValue!=null) {
				params.put(extraKey, extraValue);
				params.put("stream_type", getStreamType());
			}

			Analytics.event(loggedOutAnalyticsName,params);

			Intent popup = new Intent(context, LoginSignupSplash.class);
			popup.putExtra("cta", "Sign in to Like");
			((Activity) context).startActivityForResult(popup, LOGIN_ON_LIKE);
			return;
		}


		// The local mark happens before the request, so callers that read state right after this
		// call see the new value.
		if(likeItem){
            markLiked();
        } else {
            markUnliked();
        }

		HashMap<String,String> a_params = new HashMap<String, String>();
		a_params.put("likeSetTo", String.valueOf(likeItem));
        a_params.put("stream_type", getStreamType());
		if (extraKey!=null && extraValue!=null)
			a_params.put(extraKey, extraValue);

        Analytics.event("like-from-stream-toggled", a_params);

        HeyzapRequestParams params = new HeyzapRequestParams("stream_item_id", String.valueOf(this.id));
        // The endpoint is chosen by the requested state; the item's own current state is not used.
        HeyzapRestClient.post(context, (likeItem) ? "stream_like" : "stream_unlike", params, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if(responseHandler != null){
                    responseHandler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if(responseHandler != null){
                    responseHandler.onFailure(e);
                }
            }

            @Override
            public void onFinish() {
                // Runs the base handler's finish work before forwarding.
                super.onFinish();
                if(responseHandler != null){
                    responseHandler.onFinish();
                }
            }
        });
    }

	/**
	 * The updater is called at once with the locally marked values, not after the server replies.
	 * For a logged-out user nothing was marked, so the view shows the old state.
	 */
	public void toggleLike(Context context, final GroupedStreamRow.LikeCommentViewUpdater viewUpdater, String analyticsName, String extraKey, String extraValue){
		this.setLike(context, !this.isLikedByUser(), null, analyticsName, extraKey, extraValue);
		if (viewUpdater!=null)
			viewUpdater.onUpdate(this.isLikedByUser(), this.likes, this.comments);
	}

	/**
	 * The updater is called immediately so a view taken from the pool shows this item's counts,
	 * not those of the item it last showed. Here viewUpdater must be non-null, unlike in
	 * toggleLike.
	 */
	public View.OnClickListener getLikeButtonClickListener(final GroupedStreamRow.LikeCommentViewUpdater viewUpdater, final String loggedOutAnalyticsName, final String extraKey, final String extraValue){

		viewUpdater.onUpdate(this.isLikedByUser(), this.likes, this.comments);

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike(v.getContext(), viewUpdater, loggedOutAnalyticsName, extraKey, extraValue);
			}
		};
	}

    /**
     * Empties the shared list for every item; userLikes flags and like counts are left as they
     * are.
     */
    public static void clearRecentLikes(){
        GroupableStreamItem.recentlyLiked.clear();
    }

    public String getStreamType() {
        return this.streamType;
    }

	public boolean isDeletable(){
		return deletable;
	}

	public boolean isReportable(){
		return reportable;
	}

    public int getPosition(){
        return this.position;
    }

    public String getType() {
        return type;
    }

    public String getTimeAgo() {
        return this.timeAgo;
    }

    public String getCity() {
        return this.city;
    }


    /**
     * timeAgo "3h" with city "Lyon" gives "3h near Lyon"; with a null city it is just "3h".
     */
    public String getTimeAndCity() {
        return (city != null) ? String.format("%s near %s", this.timeAgo, this.city) : timeAgo;
    }

    public Spannable getMetadataString(){
        // Built once and cached; later refreshes of timeAgo or city through initialize do not
        // rebuild it. A grouping item shows its first child's time and city, e.g. "2h" and
        // "Austin" give "2h &#8226; Austin", with a bullet between them.
        if(this.metadataHtml == null){
            GroupableStreamItem gsi;
            // hasGrouped is false for an empty list, so an item with an empty "grouped" array uses
            // its own time and city.
            if(this.hasGrouped()){
                gsi = this.groupedItems.get(0);
            } else {
                gsi = this;
            }

            String s = (gsi.getCity() == null) ? "" : " &#8226; "+gsi.getCity();
            this.metadataHtml = HeyzapTextView.makeHtmlText(gsi.getTimeAgo() + s);
        }
        return this.metadataHtml;
    }

    /**
     * When the cache had no User, a minimal one holding only the username is made and stored, so
     * later calls return that same object. Returns null only if no creator username was given.
     */
    public User getUserThatCreatedStreamObj(){
        if(creator == null && creatorUsername != null){
            creator = new User();
            creator.setUsername(creatorUsername);
        }
        return creator;
    }

    @Override
    public String getUsernameThatCreatedItem(){
        return this.creatorUsername;
    }

    public User getWallUser(){
        return wallUser;
    }

    public String getWallUsername(){
        return wallUsername;
    }

	@Override
	public String getItemId() {
		// Gives "0" for items that arrived without an id.
		return String.valueOf(getId());
	}

	@Override
	public String getItemIdName() {
		return "stream_obj_id";
	}

	/**
	 * The prefix of onClick picks the action: "stream_details" opens details, and "anchor:x" or
	 * "ballast:x" asks that actor to parse "x". A known prefix with no argument or a null actor
	 * falls through to the final null. With an unknown prefix, or no onClick at all, only
	 * ungrouped items open details and grouping items get no listener.
	 */
	public View.OnClickListener getOnClickListener(){
        if(this.getOnClick() != null){
            // ":" alone splits to an empty array, which the length check turns into null.
            String[] tokens = this.getOnClick().split(":");
            if (this == null || tokens == null || tokens.length < 1){
                return null;
            } else if(tokens[0].equals("stream_details")){
				return getStreamDetailsOnClickListener();
            } else if(tokens[0].equals("anchor")){
                if(tokens.length >= 2 && this.getAnchor() != null){
                    return this.getAnchor().parseActorObjectOnClick(tokens[1]);
                }
            } else if(tokens[0].equals("ballast")){
                if(tokens.length >= 2 && this.getBallast() != null){
                    return getBallast().parseActorObjectOnClick(tokens[1]);
                }
            } else {
                // Reached for any unrecognised prefix.
                if(this.getGroupedStreamItems() == null){
					return getStreamDetailsOnClickListener();
                } else {
                    return null;
                }
            }
        } else {
            if(this.getGroupedStreamItems() == null){
				return getStreamDetailsOnClickListener();
            } else {
                return null;
            }
        }

        // Reached when "anchor" or "ballast" lacked an argument or an actor.
        return null;
    }

	public View.OnClickListener getStreamDetailsOnClickListener(){
		return getStreamDetailsOnClickListener(null);
	}

    /**
     * The details screen receives only the numeric id. Analytics records the literal string "null"
     * when no source is given.
     */
    public View.OnClickListener getStreamDetailsOnClickListener(final String clickedFrom){
         return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), GroupableStreamDetails.class);
                intent.putExtra("streamItemId", GroupableStreamItem.this.getId());
                
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("from", clickedFrom == null ? "null" : clickedFrom);
                params.put("stream_type", getStreamType());
                
                Analytics.event("stream-clicked-to-details", params);
                
                v.getContext().startActivity(intent);
            }
        };
    }

    public String getLikerUsername(){
        return likerUsername;
    }

    public void setLikerUsername(String likerUsername){
        this.likerUsername = likerUsername;
    }

    public boolean hasGame(){
        // Requires both a ballast and that its actor type is GAME.
        return this.ballast != null && this.ballast.type == ActorObject.ActorType.GAME;
    }

    public User getSecondaryUser(){
        return secondaryUser;
    }

    /**
     * Compares usernames of the anchor's user and of the secondary user with the current user;
     * logged-out users always get false. When registered, the anchor must be non-null because it
     * is dereferenced without a check.
     */
    public boolean includesCurrentUser(){
        boolean isIncluded = false;
        if(CurrentUser.isRegistered()){
            boolean anchorIsCurrentUser = (this.getAnchor().getUser() != null && this.getAnchor().getUser().getUsername()!=null
                    && this.getAnchor().getUser().getUsername().equals(CurrentUser.get().getUsername()));
            boolean secondaryIsCurrentUser = (this.getSecondaryUser() != null && this.getSecondaryUser().getUsername()!=null
                    && this.getSecondaryUser().getUsername().equals(CurrentUser.get().getUsername()));
            if(anchorIsCurrentUser || secondaryIsCurrentUser){
                isIncluded = true;
            }
        }
        return isIncluded;
    }

    public Achievement getAchievement(){
        return achievement;
    }

	public boolean hasGrouped(){
		// An empty grouped list counts as having no grouped items.
		return this.getGroupedStreamItems() != null && this.getGroupedStreamItems().size() > 0;
	}

	public boolean hasRows(){
		return this.getRows() != null && this.getRows().size() > 0;
	}

	public List<RenderableRow> getRows(){
		return this.rows;
	}

    public boolean hasCommentRows(){
        return this.commentRows != null && this.commentRows.size() > 0;
    }

    public List<RenderableRow> getCommentRows(){
        return this.commentRows;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean getSubscribed(){
        return this.subscribed;
    }

	public RenderableRow getMoreCommentsRow(){
		return moreCommentsRow;
	}

	public boolean isGrouped(){
		// Differs from hasGrouped: this tests being a child, while hasGrouped tests having
		// children.
		return parent != null;
	}

	/**
	 * Private, but the static nested row classes can still call it because they belong to the same
	 * top-level class.
	 */
	private void setParent(GroupableStreamItem parent){
		this.parent = parent;
	}

	//Opens the list of users who like this item
	public View.OnClickListener getLikersClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("stream_item_id", String.valueOf(GroupableStreamItem.this.getId()));
				params.putString("subscribe", "true");
				Intent playersIntent = new Intent(v.getContext(), UserFeed.class);
				playersIntent.putExtra("sourceUrl", "get_stream_likes");
				playersIntent.putExtra("streamObjectName", "users");

				// With anchor name "Bolt" and stream type "high_score", the title becomes "People
				// who like Bolt's high score"; a null name gives "this high score". Both the
				// anchor and the stream type must be non-null.
				String s = (GroupableStreamItem.this.getAnchor().getName() != null) ? GroupableStreamItem.this.getAnchor().getName() + "'s" : "this";
				playersIntent.putExtra("title", String.format("People who like %s %s",s, GroupableStreamItem.this.getStreamType().replace('_',' ')));
				playersIntent.putExtra("params", params);

				// Built from the same phrase as the title, for when the list comes back empty.
				playersIntent.putExtra("emptyStateText", String.format("Be the first to like %s %s", s, GroupableStreamItem.this.getStreamType().replace('_',' ')));
				v.getContext().startActivity(playersIntent);
			}
		};
	}

	public MoreItemsRenderableRow getMoreItemsRow() {
		return moreItemsRow;
	}

	public void setMoreItemsRow(MoreItemsRenderableRow moreItemsRow) {
		this.moreItemsRow = moreItemsRow;
	}

	/*****************************
	 *
	 * Row types here
	 *
	 *****************************/

	public static class RenderableRow {
		/**
		 * Defaults to "" so getType is never null, even for rows built from null or typeless JSON.
		 */
		protected String type = "";
		/**
		 * URI opened by getCustomRowOnClickListener; null when the JSON had no "onclick".
		 */
		protected String onClick = null;


		/**
		 * Null JSON is allowed and leaves both defaults. A missing type is tolerated here, though
		 * rowFromJSON still requires one.
		 */
		public RenderableRow(JSONObject jobj) throws JSONException {
			if (jobj != null) {
				onClick = jobj.optString("onclick", null);
				try {
					type = jobj.getString("type");
				} catch (JSONException e) {
					//Ignore JSON Exception since a missing type should be allowed
				}
			}
		}

		/**
		 * Unlike the constructor, this throws when "type" is missing; initialize catches that and
		 * skips the row. Unknown types return null. Comment rows are not built here; initialize
		 * builds them from a separate array.
		 */
		public static RenderableRow rowFromJSON(JSONObject jobj, GroupableStreamItem parent) throws JSONException{
			String type = jobj.getString("type");

			if (type.equals("game")) {
				return new GameRenderableRow(jobj);
			} else if(type.equals("banner")) {
				return new GameBannerRenderableRow(jobj);
			} else if(type.equals("speech")){
				return new SpeechRenderableRow(jobj);
			} else if (type.equals("image")){
				return new PictureRenderableRow(jobj);
			} else if(type.equals("more")){
				return new MoreItemsRenderableRow(jobj, parent);
			} else {
				return null;
			}

		}

		/**
		 * Empty hook that does nothing for any row class shown.
		 */
		public void configureGroupableStreamRow(GroupedStreamRow row){

		}

		public String getType(){
			return this.type;
		}

		/**
		 * Defaults withPadding to true.
		 */
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails){
			return render(context, feedView, streamItem, forStreamDetails, true);
		}

		/**
		 * Returns an instance of GroupedStreamRow.  This represents the row in the stream
		 */
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){
			// Row types that do not override render produce no view.
			return null;
		}

		/**
		 * Returns null when there is no onclick. Otherwise it opens the URI with ACTION_VIEW,
		 * using the context passed in here rather than the clicked view's.
		 */
		public View.OnClickListener getCustomRowOnClickListener(final Context context){

			return ((onClick == null) ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onClick));
					context.startActivity(browserIntent);
				}
			});
		}
	}

	/**
	 * Row for a single game with its icon, name, info line, message, picture and identity text.
	 */
	public static class GameRenderableRow extends RenderableRow {
		protected String gameTitle = null;
		protected Spannable userMessage = null;
		protected Spannable info = null;
		protected Spannable gameIdentity = null;
		protected Integer bannerHeight = null;
		protected Integer bannerWidth = null;
		protected ActorObject game;
		protected String imageUrl;

		/**
		 * If the game actor fails to parse, game is null and gameTitle stays null, and render
		 * later dereferences game. The title is run through Html.fromHtml(...).toString() so the
		 * name shows as plain text.
		 */
		protected GameRenderableRow(JSONObject jobj) throws JSONException{
			super(jobj);
			if(jobj.has("game")){
				try {
					this.game = new ActorObject(jobj.getJSONObject("game"));
					this.gameTitle = Html.fromHtml(game.getTitle()).toString();
				} catch (ActorObject.ActorObjectException e) {
					this.game = null;
					e.printStackTrace();
				}
			}
			// Skipped both when the key is absent and when it holds JSON null.
			if(jobj.has("text") && !jobj.isNull("text")){
				this.userMessage = HeyzapTextView.makeHtmlText(jobj.getString("text"));
			}
			if(jobj.has("info")){
				this.info = HeyzapTextView.makeHtmlText(jobj.getString("info"));
			}
			if(jobj.has("game_identity") && !jobj.isNull("game_identity")){
				this.gameIdentity = HeyzapTextView.makeHtmlText(jobj.getString("game_identity"));
			}
			if(jobj.has("image")){
				this.imageUrl = jobj.getString("image");
			}

		}

		public ActorObject getGame(){
			return game;
		}

		@Override
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){
			// Every render needs a non-null game. The tag set below is the same key used for the
			// pool lookup, so the view can be found again for reuse.
			ActorObject game = this.getGame();

			GameRow gameRow = (GameRow)ViewPool.getViewFromPool(feedView,"GameRow");

			if (gameRow == null){
				gameRow = new GameRow(context);
			}

			gameRow.setTag("GameRow");

			gameRow.setGameIconSmartImage(game.getLargeStreamIcon(context));
			gameRow.setGameName(this.gameTitle);
			gameRow.setInfo(this.info);
			gameRow.setUserMessage(this.userMessage);
			// The stream caps the message at 3 lines; the details view passes -1 instead.
			gameRow.setUserMessageMaxLines((forStreamDetails) ? -1 : 3);
			gameRow.setPictureUrl(this.imageUrl);
			gameRow.setGameIdentity(this.gameIdentity);
			gameRow.setGameIconOnClickListener(game.getDetailsClickListener());
			// The "grouped"="true" pair goes into the like analytics, and the call also syncs the
			// like widgets with the item straight away.
			gameRow.setLikeButtonOnClickListener(streamItem.getLikeButtonClickListener(gameRow.getLikeCommentViewUpdater(),"like-from-stream-toggled-not-loggedin", "grouped", "true"));

			// Details and stream views use different backgrounds.
			gameRow.enablePadding(withPadding, forStreamDetails ? R.drawable.grouped_bg_bottom_white : R.drawable.grouped_bg_mid_white_drawable);

			return gameRow;
		}
	}

	/**
	 * Banner row with up to three text lines, a background image, an optional call to action and
	 * an optional rank, icon or user decoration.
	 */
	public static class GameBannerRenderableRow extends RenderableRow {
		protected Spanned header;
		protected Spanned content;
		protected Spanned footer;
		protected String background;

		protected Uri ctaClickUrl;
		protected String ctaText;
		protected IconImage ctaIcon;

		protected View.OnClickListener anchorOnClickListener = null;
		protected ActorObject anchor;
		protected String rankText;
		protected String iconUrl;

		/**
		 * One array per row object, passed to the view in stream mode, so every stream render of
		 * this row shares it.
		 */
		private int[] dimensions = new int[]{-1,-1};

		protected GameBannerRenderableRow(JSONObject jobj) throws JSONException{
			super(jobj);

			if(jobj.has("header")){
				this.header = Html.fromHtml(jobj.getString("header"));
			}
			if(jobj.has("content")){
				this.content = Html.fromHtml(jobj.getString("content"));
			}
			if(jobj.has("footer")){
				this.footer = Html.fromHtml(jobj.getString("footer"));
			}
			if(jobj.has("background")){
				this.background = jobj.getString("background");
			}
			// With a "cta" object but no "onclick" inside it, optString yields "", which is what
			// gets parsed.
			JSONObject cta = jobj.optJSONObject("cta");
			if(cta != null){
				this.ctaClickUrl = Uri.parse(cta.optString("onclick"));
				this.ctaText = cta.optString("text");
				JSONObject ctaIconJson = cta.optJSONObject("icon");
				if(ctaIconJson != null)
					this.ctaIcon = new IconImage(ctaIconJson);
			}
			JSONObject jsonAnchor = jobj.optJSONObject("anchor");
			if(jsonAnchor != null){
				// If the actor fails to parse, anchor is null, but the text, icon and onclick
				// below are still read from the raw JSON.
				try {
					this.anchor = new ActorObject(jobj.getJSONObject("anchor"));
				} catch (ActorObject.ActorObjectException e) {
					this.anchor = null;
					e.printStackTrace();
				}
				// When both are present, rank text wins and the icon URL is not read.
				if(jsonAnchor.has("text")){
					this.rankText = jsonAnchor.getString("text");
				} else if (jsonAnchor.has("icon")){
					this.iconUrl = jsonAnchor.getJSONObject("icon").getString("url");
				}
				if(jsonAnchor.has("onclick")){
					final String onClick = jsonAnchor.getString("onclick");
					// Opens the URL with the clicked view's context.
					anchorOnClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onClick));
							v.getContext().startActivity(browserIntent);
						}
					};
				}
			}
		}

		public Spanned getHeader(){ return this.header; }

		public Spanned getContent(){ return this.content; }

		public Spanned getFooter(){ return this.footer; }

		public String getRankText(){ return rankText; }

		public View.OnClickListener getAnchorOnClickListener(){ return anchorOnClickListener; }

		public String getIconUrl(){ return iconUrl; }

		public String getBackground(){
			return this.background;
		}

		public ActorObject getAnchor(){
			return anchor;
		}

		@Override
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){
			GameBannerRow bannerRow = (GameBannerRow)ViewPool.getViewFromPool(feedView, "GameBannerRow");

			if (bannerRow == null){
				bannerRow = new GameBannerRow(context);
			} else {
				bannerRow.reset();
			}
			bannerRow.setTag("GameBannerRow");

			bannerRow.enablePadding(withPadding && !forStreamDetails);
			bannerRow.setCurrentBannerDimensions(forStreamDetails ? null : dimensions);
			bannerRow.setBannerPlaceholderResource(R.drawable.grouped_sdk_red_blurred_background);
			bannerRow.setBannerUrl(this.getBackground());
			bannerRow.setLine1(this.getHeader());
			bannerRow.setLine2(this.getContent());
			bannerRow.setLine3(this.getFooter());
			int maxLines = (forStreamDetails) ? -1 : 1;
			bannerRow.setLine1MaxLines(maxLines);
			bannerRow.setLine2MaxLines(maxLines);
			bannerRow.setLine3MaxLines(maxLines);

			if(forStreamDetails){
				bannerRow.setLine4(this.ctaText, this.ctaIcon, this.ctaClickUrl);
			}

			bannerRow.setLikeButtonOnClickListener(streamItem.getLikeButtonClickListener(bannerRow.getLikeCommentViewUpdater(),"like-from-stream-toggled-not-loggedin", "grouped", "true"));

			// Decoration priority: rank text, then achievement icon, then the anchor user's icon
			// for "add_me" streams, then the victory style when all three lines are present. The
			// "add_me" test needs a non-null streamType.
			if(this.getRankText() != null){
				bannerRow.setRankText(this.getRankText());
			} else if(this.getIconUrl() != null){
				bannerRow.setAchievementIconUrl(this.getIconUrl());
			} else if(streamItem != null && streamItem.streamType.equals("add_me")){
				ActorObject user = this.getAnchor();
				if(user != null){
					bannerRow.setUserIconSmartImage(user.getLargeStreamIcon(context));
					bannerRow.setUserIconOnClickListener(user.getDetailsClickListener());
				}
			} else {
				if(this.getHeader() != null && this.getContent() != null && this.getFooter() != null){
					bannerRow.setVictory();
				}
			}

			// Set on every render, even when null, so each banner gets this row's own listener.
			bannerRow.setRankOnClickListener(anchorOnClickListener);
			bannerRow.setAchievementIconOnClickListener(anchorOnClickListener);

			return bannerRow;
		}
	}

	/**
	 * Row showing one image taken from the "url" field of the JSON "image" object.
	 */
	public static class PictureRenderableRow extends RenderableRow {
		protected String imageUrl;

		protected PictureRenderableRow(JSONObject jobj) throws JSONException {
			super(jobj);

			if(jobj.has("image")){
				// An "image" without "url" throws, and initialize then skips the row.
				this.imageUrl = jobj.getJSONObject("image").getString("url");
			}
		}

		public String getImageUrl(){
			return imageUrl;
		}

		@Override
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){
			PictureRow pictureRow = (PictureRow)ViewPool.getViewFromPool(feedView,"PictureRow");

			if (pictureRow == null){
				pictureRow = new PictureRow(context);
			}
			pictureRow.setTag("PictureRow");

			// Tells the view whether it is in details mode along with the URL.
			pictureRow.setPictureUrl(this.getImageUrl(), forStreamDetails);
			pictureRow.enablePadding(withPadding && !forStreamDetails);

			pictureRow.setLikeButtonOnClickListener(streamItem.getLikeButtonClickListener(pictureRow.getLikeCommentViewUpdater(),"like-from-stream-toggled-not-loggedin", "grouped", "true"));

			return pictureRow;
		}

	}

	/**
	 * Collapsible row that reveals extra stream items in place. Its expanded state is kept on this
	 * model object, not on the view, so it survives views being recycled from the pool.
	 */
	public static class MoreItemsRenderableRow extends RenderableRow {
		protected ArrayList<GroupableStreamItem> moreItems = null;
		/**
		 * Changes only through the click listener made in render.
		 */
		boolean showingMoreItems = false;
		private View.OnClickListener customOnClickListener = null;
		protected Spanned textExpanded;
		protected Spanned textCollapsed;

		protected MoreItemsRenderableRow(JSONObject jobj, GroupableStreamItem parent) throws JSONException {
			super(jobj);
			if(jobj.has("text_expanded")){
				this.textExpanded = HeyzapTextView.makeHtmlText(jobj.getString("text_expanded"));
			}
			if(jobj.has("text_collapsed")){
				this.textCollapsed = HeyzapTextView.makeHtmlText(jobj.getString("text_collapsed"));
			}

			// moreItems stays null without "items", and render expands over it when
			// showingMoreItems is true.
			if(jobj.has("items")){
				moreItems = new ArrayList<GroupableStreamItem>();
				JSONArray jgrouped = jobj.getJSONArray("items");
				for(int i = 0, length = jgrouped.length(); i < length; i++){
					try {
						JSONObject gsi = jgrouped.getJSONObject(i);
						GroupableStreamItem child = new GroupableStreamItem(gsi.getString("id"), gsi);
						// Children get the grouping item as their parent, not this row, so
						// isGrouped is true for them.
						child.setParent(parent);
						moreItems.add(child);
					} catch (ActorObject.ActorObjectException e) {
						e.printStackTrace();
					}
				}
			}
		}


		public ArrayList<GroupableStreamItem> getMoreItems(){
			return moreItems;
		}

		@Override
		public View.OnClickListener getCustomRowOnClickListener(Context context) {
			return customOnClickListener;
		}

		@Override
		public GroupedStreamRow render(final Context context, final FeedView feedView, GroupableStreamItem streamItem, final boolean forStreamDetails, boolean withPadding){

			MoreItemsRow moreItemsRowTemp = (MoreItemsRow)ViewPool.getViewFromPool(feedView,"MoreItemsRow");
			if (moreItemsRowTemp == null){
				moreItemsRowTemp = new MoreItemsRow(context);
			}
            final MoreItemsRow moreItemsRow = moreItemsRowTemp;


			moreItemsRow.setTag("MoreItemsRow");
			moreItemsRow.enablePadding(withPadding);
			moreItemsRow.setMessages(textExpanded, textCollapsed);
			moreItemsRow.showMoreItems(showingMoreItems);
			if(showingMoreItems){
				moreItemsRow.getMoreItemsComtainer().removeAllViews();
				for (GroupableStreamItem item : moreItems) {
					GroupedStreamFeedlette.addGroupedStreamRows(context, moreItemsRow.getMoreItemsComtainer(), item, feedView, true, forStreamDetails, false);
				}
			}

			// Each click flips the stored state. Expanding rebuilds the child rows; collapsing
			// only hides them. Analytics records the state after the click.
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showingMoreItems = !showingMoreItems;
					moreItemsRow.showMoreItems(showingMoreItems);
					if(showingMoreItems){
						moreItemsRow.getMoreItemsComtainer().removeAllViews();
						for (GroupableStreamItem item : moreItems) {
							GroupedStreamFeedlette.addGroupedStreamRows(v.getContext(), moreItemsRow.getMoreItemsComtainer(), item, feedView, true, forStreamDetails, false);
						}
					}

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("state-after-click", showingMoreItems ? "expanded" : "collapsed");

					Analytics.event("stream-more-items-row-clicked", params);
				}
			};

			// Replaced on every render, so the listener refers to the view most recently bound to
			// this row.
			this.setCustomOnClickListener(clickListener);

			return moreItemsRow;
		}

		public void setCustomOnClickListener(View.OnClickListener customOnClickListener) {
			this.customOnClickListener = customOnClickListener;
		}
	}

	/**
	 * Row with a speech-bubble text over a background, beside the anchor user's icon.
	 */
	public static class SpeechRenderableRow extends RenderableRow {
		protected Spannable textHtml;
		protected ActorObject anchor;
		protected String background;
		/**
		 * Handed to the view in stream mode only, shared across renders of this row.
		 */
		private int[] dimensions = new int[]{-1,-1};


		/**
		 * An anchor that fails to parse becomes null, and render dereferences it, so these rows
		 * need a valid anchor.
		 */
		protected SpeechRenderableRow(JSONObject jobj) throws JSONException {
			super(jobj);

			if(jobj.has("text")){
				this.textHtml = HeyzapTextView.makeHtmlText(jobj.getString("text"));
			}
			if(jobj.has("anchor")){
				try {
					this.anchor = new ActorObject(jobj.getJSONObject("anchor"));
				} catch (ActorObject.ActorObjectException e) {
					this.anchor = null;
					e.printStackTrace();
				}
			}
			if(jobj.has("background")){
				this.background = jobj.getString("background");
			}
		}

		public Spannable getTextHtml(){
			return textHtml;
		}

		public String getBackground(){
			return background;
		}

		public ActorObject getAnchor(){
			return anchor;
		}

		@Override
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){

			ActorObject user = this.getAnchor();

			ProfilePostRow profilePostRow = (ProfilePostRow)ViewPool.getViewFromPool(feedView,"ProfilePostRow");
			if (profilePostRow == null){
				profilePostRow = new ProfilePostRow(context);
			}

			profilePostRow.setTag("ProfilePostRow");

			profilePostRow.enablePadding(withPadding && !forStreamDetails);
			profilePostRow.setCurrentBannerDimensions(forStreamDetails ? null : dimensions);
			profilePostRow.setUserIconSmartImage(user.getLargeStreamIcon(context));
			profilePostRow.setBannerPlaceholderResource(R.drawable.grouped_sdk_orange_background);
			profilePostRow.setBannerUrl(this.getBackground());
			profilePostRow.setUserIconOnClickListener(user.getDetailsClickListener());
			profilePostRow.setSpeechBubbleText(this.getTextHtml());
			profilePostRow.setSpeechBubbleMaxLines((forStreamDetails) ? -1 : 3);

			profilePostRow.setLikeButtonOnClickListener(streamItem.getLikeButtonClickListener(profilePostRow.getLikeCommentViewUpdater(),"like-from-stream-toggled-not-loggedin", "grouped", "true"));

			return profilePostRow;
		}
	}

    /**
     * One comment with its author, time and message. The author is required.
     */
    public static class CommentRenderableRow extends RenderableRow {
        protected ActorObject anchor;
        protected String timeAgo;
        protected String message;
        protected Spannable titleHtml;

        /**
         * Throws JSONException when the anchor is missing or fails to parse; initialize catches
         * this and leaves the comment out.
         */
        protected CommentRenderableRow(JSONObject jobj) throws JSONException {
            super(jobj);

            if(jobj.has("anchor")){
                try {
                    this.anchor = new ActorObject(jobj.getJSONObject("anchor"));
                } catch (ActorObject.ActorObjectException e) {
                    this.anchor = null;
                    e.printStackTrace();
                }
            }
            if(jobj.has("time_ago")){
                this.timeAgo = jobj.getString("time_ago");
            }

            if(jobj.has("message")){
                this.message = jobj.getString("message");
            }

            if(this.anchor == null){
                throw new JSONException("comment row without anchor");
            }

            // An author title "P1" with time "2h" gives "P1&nbsp&nbsp<font
            // color='#929292'>2h</font>", i.e. name, two spaces, then the time in the given font
            // color. It is built once, here.
            this.titleHtml = HeyzapTextView.makeHtmlText(this.getUser().getTitle() +"&nbsp&nbsp<font color='#929292'>" + this.getTimeAgo() + "</font>");
        }

        public ActorObject getUser(){
            return anchor;
        }

        public String getTimeAgo(){
            return timeAgo;
        }

        public String getMessage(){
            return message;
        }


        @Override
        public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding) {

            ActorObject user = this.getUser();
            CommentRow commentRow = (CommentRow)ViewPool.getViewFromPool(feedView,"CommentRow");
            if (commentRow == null){
                commentRow = new CommentRow(context);
            }
            commentRow.setTag("CommentRow");

            commentRow.setInDetailsView(false);
            commentRow.enablePadding(withPadding);
            commentRow.setUserIconSmartImage(user.getSmallStreamIcon(context));
            commentRow.setUserIconOnClickListener(user.getDetailsClickListener());
            commentRow.setTitle(this.titleHtml);
            commentRow.setUserMessage(this.getMessage());
            commentRow.setUserMessageMaxLines(3);
            commentRow.setReplyClickListener(false, null);

            return commentRow;
        }
    }

	/**
	 * Placeholder row showing how many comments are not listed. initialize builds it with null
	 * JSON and sets the count afterwards.
	 */
	public static class MoreCommentRenderableRow extends RenderableRow {
		protected int moreCommentsCount;

		protected MoreCommentRenderableRow(JSONObject jobj) throws JSONException {
			super(jobj);
		}

		public int getCommentCount() {return moreCommentsCount;}

		/**
		 * initialize sets this to the server count minus the comment rows shown, e.g. 10 - 3 = 7.
		 */
		public void setMoreCommentsCount(int commentCount) {
			moreCommentsCount = commentCount;
		}


		@Override
		public GroupedStreamRow render(Context context, FeedView feedView, GroupableStreamItem streamItem, boolean forStreamDetails, boolean withPadding){
			Logger.log("Alder","rendering a more comments row");
			// Pool key and tag are "MoreCommentRow" while the view class is MoreCommentsRow.
			// Lookup and tag use the same string, so reuse still matches.
			MoreCommentsRow moreCommentsRow = (MoreCommentsRow)ViewPool.getViewFromPool(feedView,"MoreCommentRow");

			if (moreCommentsRow == null){
				moreCommentsRow = new MoreCommentsRow(context);
			}

			moreCommentsRow.setTag("MoreCommentRow");
			moreCommentsRow.enablePadding(withPadding);
			moreCommentsRow.setMoreCommentsCount(moreCommentsCount);

			return moreCommentsRow;
		}
	}




}
