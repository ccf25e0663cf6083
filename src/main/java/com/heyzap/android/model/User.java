/*
 * Holds one user profile as an Android model: it is built from server JSON, from a Parcel, or
 * reused from ModelCache through createOrUpdate. The same instance can be re-initialized in place,
 * so anyone holding a reference sees the newer data. Icons are built lazily from either a profile
 * image id or a plain URL, and each is cached until that source changes. follow and unfollow post
 * to the REST client and change this object's relationship flags only when the server reports
 * success. writeToParcel and readFromParcel must keep one identical field order.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.image.DynamicImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.provider.UserAutocompleteProvider;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class User extends UserIdentifier implements Parcelable, Launchable {

    private String username;
    // Fullname
    private String displayName;

    /**
     * Holds the relative-time text produced by Utils.getRelativeTime, not the raw server value.
     */
    private String lastCheckedIn;

    private String iconUrl;
    private String largeIcon;
    private String pictureBig;
    protected int followingCount = 0;
    protected int followersCount = 0;
    protected int badgesCount = 0;
    protected int checkinsCount = 0;
    protected int gamesPlayingCount = 0;
    protected int bossCount = 0;
    /**
     * Null means the server sent no account age. isNew reads it as seconds.
     */
    protected Integer accountAge = null;

    private boolean hasPicture;
    private boolean canSkipTutorial;

    /**
     * The reason fields are filled only when the JSON has a "reason" object.
     */
    private String reasonMessage;
    private String reasonType;
    private ArrayList<String> reasonIcons;

    /**
     * When set, the stream icon getters build DynamicImage icons from this id instead of using
     * iconUrl.
     */
    private String profileImageId;
    private String coverImageId;

    /**
     * Whether the user is a registered account or anonymous.
     */
    private boolean registered;
    /**
     * False whenever the JSON carries a "partial_profile" key, whatever that key's value is.
     */
    private boolean completeUserProfile;
    private boolean isVisibleTo;

    private String gameIdentity;
    private String gameLastPlayed;

    //user settings
    protected boolean isFollowing = false;
    protected boolean isFollower = false;
    private boolean isPrivate;
    private boolean followRequested;
    private String bio = "";

    //user media
    private SmartImage icon; //the user's profile image.
    private SmartImage largeStreamIcon;
    private SmartImage smallStreamIcon;
    private SmartImage smallCircleStreamIcon;
    private SmartImage profileImage;
    private SmartImage coverImage;

    /**
     * Public constant kept for callers. No method in this class reads it.
     */
    public static final int FALLBACK_DRAWABLE = R.drawable.default_user_photo;
    /**
     * Each getter returns these live list objects, not copies. The copy-on-write type lets readers
     * iterate while initialize clears and refills them.
     */
    private CopyOnWriteArrayList<UserMini> followers;
    private CopyOnWriteArrayList<UserMini> following;
    private CopyOnWriteArrayList<GameMini> gamesPlaying;
    private CopyOnWriteArrayList<BadgeMini> badgesMini;

    /**
     * The lists must exist before readFromParcel, because it appends to them.
     */
    public User(Parcel in) {
        followers = new CopyOnWriteArrayList<UserMini>();
        following = new CopyOnWriteArrayList<UserMini>();
        gamesPlaying = new CopyOnWriteArrayList<GameMini>();
        badgesMini = new CopyOnWriteArrayList<BadgeMini>();
        readFromParcel(in);
    }

    /**
     * Creates empty lists only. Subclasses or callers must fill the fields afterwards.
     */
    protected User() {
        followers = new CopyOnWriteArrayList<UserMini>();
        following = new CopyOnWriteArrayList<UserMini>();
        gamesPlaying = new CopyOnWriteArrayList<GameMini>();
        badgesMini = new CopyOnWriteArrayList<BadgeMini>();
    }

    /**
     * Registers this user in ModelCache unless noCache is true. The entry is added only after
     * initialize succeeds, so a JSONException leaves the cache untouched.
     */
    protected User(JSONObject jobj, boolean noCache) throws JSONException {
        this();
        initialize(jobj);
        if (!noCache) {
            ModelCache.addUser(this);
        }
    }

    protected User(JSONObject jobj) throws JSONException {
        this(jobj, false);
    }

    protected User(String stringData) throws JSONException {
        this((JSONObject) Utils.convertJSONStringToObject(stringData));
    }

    /**
     * Looks the user up in the cache by username, using "" when the key is missing. A cached user
     * is updated in place, so existing references change too. Otherwise a new, cached User is
     * created. If username, display_name or picture is absent, initialize throws JSONException.
     */
    public static User createOrUpdate(JSONObject jobj) throws JSONException {
        User userRequired = ModelCache.getUser(jobj.optString("username", ""));
        if (userRequired != null) {
            userRequired.initialize(jobj);
        } else {
            userRequired = new User(jobj);
        }

        return userRequired;
    }

    /**
     * username, display_name and picture are required and throw when missing. Most optional keys
     * keep the previous value when absent, which matters on re-initialization. A few are reset
     * instead: gamesPlayingCount to 0, hasPicture, canSkipTutorial and isVisibleTo to true, and
     * completeUserProfile from the "partial_profile" key.
     */
    protected void initialize(JSONObject jobj) throws JSONException {
        username = jobj.getString("username");
        displayName = jobj.getString("display_name");
        setIconUrl(jobj.getString("picture"));
        if (jobj.has("following"))
            followingCount = jobj.optInt("following", 0);
        if (jobj.has("followers"))
            followersCount = jobj.optInt("followers", 0);
        if (jobj.has("badges"))
            badgesCount = jobj.optInt("badges", 0);
        if (jobj.has("checkins"))
            checkinsCount = jobj.optInt("checkins", 0);
        if (jobj.has("big_picture"))
            pictureBig = jobj.optString("big_picture", "");
        if (jobj.has("registered"))
            registered = jobj.optBoolean("registered", true);
        if (jobj.has("is_following"))
            isFollowing = jobj.optBoolean("is_following", false);
        if (jobj.has("is_follower"))
            isFollower = jobj.optBoolean("is_follower", false);
        if (jobj.has("mayor_count"))
            bossCount = jobj.optInt("mayor_count", 0);
        if (jobj.has("is_private"))
            isPrivate = jobj.optBoolean("is_private", false);
        if (jobj.has("follow_requested"))
            followRequested = jobj.optBoolean("follow_requested", false);
        // getInt throws JSONException when account_age cannot be read as an int. The other counts
        // fall back to defaults through optInt.
        if (jobj.has("account_age"))
            accountAge = jobj.getInt("account_age");
        if (jobj.has("games_playing"))
            gamesPlayingCount = jobj.optInt("games_playing", 0);
        else
            gamesPlayingCount = 0;

        if (jobj.has("has_picture")) {
            hasPicture = jobj.optBoolean("has_picture", true);
        } else {
            hasPicture = true;
        }

        if (jobj.has("can_skip_tutorial")) {
            canSkipTutorial = jobj.optBoolean("can_skip_tutorial", true);
        } else {
            canSkipTutorial = true;
        }

        if (jobj.has("last_checked_in")) {
            lastCheckedIn = Utils.getRelativeTime(jobj.getString("last_checked_in"));
        }

        largeIcon = jobj.optString("big_picture_square");

        // Once "reason" is present, message and type are required. Only the icons are optional.
        if (jobj.has("reason")) {
            JSONObject reason = jobj.getJSONObject("reason");
            reasonMessage = reason.getString("message");
            reasonType = reason.getString("type");
            try {
                // If icons are missing or malformed, reasonIcons keeps whatever value it had
                // before.
                reasonIcons = Utils.toArrayList(reason.getJSONArray("icons"));
            } catch (JSONException e) {
                // No icons, that's okay. This is a string list.
            }
        }

        if (jobj.has("partial_profile")) {
            completeUserProfile = false;
        } else {
            completeUserProfile = true;
        }
        
        isVisibleTo = true;
        if (jobj.has("is_visible_to"))
        	isVisibleTo = jobj.getBoolean("is_visible_to");
        
        if (jobj.has("game_identity")) {
            this.gameIdentity = jobj.getString("game_identity");
        }
        
        if (jobj.has("game_last_played")) {
        	this.gameLastPlayed = jobj.getString("game_last_played");
        }

        // A list is cleared and rebuilt only when its key is present. Without the key, the old
        // entries stay. An element that fails to parse is skipped and the rest are still added.
        if (jobj.has("games_playing_mini")) {
            this.gamesPlaying.clear();
            JSONArray gamesPlayingList = jobj.getJSONArray("games_playing_mini");
            for (int i = 0; i < gamesPlayingList.length(); i++) {
                try {
                    this.gamesPlaying.add(new GameMini(gamesPlayingList.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jobj.has("followers_mini")) {
            this.followers.clear();
            JSONArray followersList = jobj.getJSONArray("followers_mini");
            for (int i = 0; i < followersList.length(); i++) {
                try {
                    this.followers.add(new UserMini(followersList.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jobj.has("following_mini")) {
            this.following.clear();
            JSONArray followingList = jobj.getJSONArray("following_mini");
            for (int i = 0; i < followingList.length(); i++) {
                try {
                    this.following.add(new UserMini(followingList.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jobj.has("badges_mini")) {
            this.badgesMini.clear();
            JSONArray badgesList = jobj.getJSONArray("badges_mini");
            for (int i = 0; i < badgesList.length(); i++) {
                try {
                    // Guards against a null object element before constructing the badge.
                    if (badgesList.getJSONObject(i) != null) {
                        this.badgesMini.add(new BadgeMini(badgesList.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A JSON null bio leaves the existing bio unchanged, so it never becomes the string
        // "null".
        if (jobj.has("bio") && !jobj.isNull("bio")) {
            this.bio = jobj.getString("bio");
        }
        
        if (jobj.has("cover_image_id")) {
        	this.coverImageId = jobj.getString("cover_image_id");
        }

        if (jobj.has("profile_image_id")) {
        	this.profileImageId = jobj.getString("profile_image_id");
        }

    }

    public String toString() {
        StringBuilder ret = new StringBuilder(super.toString());
        ret.append(String.format(" username:%s  displayName:%s  isFollowing:%b  isFollower:%b  isPrivate:%b",
                username,
                displayName,
                isFollowing,
                isFollower,
                isPrivate));

        return ret.toString();
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLastCheckedIn() {
		return lastCheckedIn;
	}

    /**
     * A null URL leaves the previous icon object in place while iconUrl itself becomes null.
     */
    private void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;

        // set icon
        if (this.iconUrl != null) {
            icon = new WebImage(iconUrl);
        }

    }

    /**
     * Built once and cached. A profileImageId gives the "small" DynamicImage variant, otherwise a
     * WebImage of iconUrl is used. Only setProfileImageId or clearStreamIcons discards the cached
     * value.
     */
    public SmartImage getSmallStreamIcon() {
        if (smallStreamIcon == null) {
            if (profileImageId != null) {
                smallStreamIcon = new DynamicImage(profileImageId, "small");
                smallStreamIcon.addFilter(new Filters.GroupedStreamUserIconFilter());
            } else {
                smallStreamIcon = getSmallStreamIcon(iconUrl);
            }
        }
        return smallStreamIcon;
    }

    /**
     * Static form for callers that only have a URL. It returns a new, uncached image on each call.
     */
    public static SmartImage getSmallStreamIcon(String url) {
        SmartImage icon = new WebImage(url);
        icon.addFilter(new Filters.GroupedStreamUserIconFilter());
        return icon;
    }

    /**
     * Same lazy caching as getSmallStreamIcon, but uses the "large" variant and the round big
     * filter.
     */
    public SmartImage getLargeStreamIcon() {
        if (largeStreamIcon == null) {
            if (profileImageId != null) {
                largeStreamIcon = new DynamicImage(profileImageId, "large");
                largeStreamIcon.addFilter(new Filters.GroupedStreamUserIconRoundBigFilter());
            } else {
                largeStreamIcon = getLargeStreamIcon(iconUrl);
            }
        }
        return largeStreamIcon;
    }

    public static SmartImage getLargeStreamIcon(String url) {
        SmartImage icon = new WebImage(url);
        icon.addFilter(new Filters.GroupedStreamUserIconRoundBigFilter());
        return icon;
    }

    /**
     * Adds the filter to the caller's image object itself before storing it, so that object is
     * changed too. The small setter does the same with the argument 31 instead of 42.
     */
    public void setLargeStreamIcon(SmartImage icon) {
        icon.addFilter(new Filters.StreamUserIconFilter(42));
        this.largeStreamIcon = icon;
    }

    public void setSmallStreamIcon(SmartImage icon) {
        icon.addFilter(new Filters.StreamUserIconFilter(31));
        this.smallStreamIcon = icon;
    }

    public void clearStreamIcons() {
        smallStreamIcon = null;
        largeStreamIcon = null;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIcon(SmartImage icon) {
        this.icon = icon;
    }

    /**
     * Clears the cached large and small stream icons so the next getter call rebuilds them from
     * the new id.
     */
    public void setProfileImageId(String id) {
		profileImageId = id;
		largeStreamIcon = null;
		smallStreamIcon = null;
	}
    
    public void setCoverImageId(String id) {
		coverImageId = id;
	}

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isFollowRequested() {
        return followRequested;
    }

    /* (non-Javadoc)
      * @see com.heyzap.android.model.UserIdentifier#getIcon()
      */
    @Override
    public SmartImage getIcon() {
        return icon;
    }

    public String getLargeIconUrl() {
        return largeIcon;
    }

    public String getPictureBig() {
        return pictureBig;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public CopyOnWriteArrayList<UserMini> getFollowing() {
        return following;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public CopyOnWriteArrayList<UserMini> getFollowers() {
        return followers;
    }

    public int getBadgesCount() {
        return badgesCount;
    }

    public CopyOnWriteArrayList<BadgeMini> getBadges() {
        return badgesMini;
    }

    public int getCheckinsCount() {
        return checkinsCount;
    }

    public int getNewMessagesCount() {
        return 0;
    }

    public boolean getRegistered() {
        return registered;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public void setIsFollowRequested(boolean followRequested) {
        this.followRequested = followRequested;
    }

    public int getGamesPlayingCount() {
        return gamesPlayingCount;
    }

    public CopyOnWriteArrayList<GameMini> getGamesPlaying() {
        return gamesPlaying;
    }

    public int getBossCount() {
        return bossCount;
    }

    /**
     * Returns a fixed identifier method, and getKey pairs it with the username.
     */
    public String getMethod() {
        return "heyzap";
    }

    public String getKey() {
        return username;
    }

    public String getReasonType() {
        return reasonType;
    }

    public String getReasonMessage() {
        return reasonMessage;
    }

    public ArrayList<String> getReasonIcons() {
        return reasonIcons;
    }
    
    public boolean hasProfilePicture() {
    	return hasPicture;
    }
    
    /**
     * Lets a caller mark the picture as present without a server refresh. The next initialize
     * overwrites it.
     */
    public void forceHasProfilePicture() {
    	this.hasPicture = true;
    }

    public boolean canSkipTutorial() {
        return canSkipTutorial;
    }

    /**
     * Checks if a profile is partial or complete. Partial profiles only really
     * have the username, display name, picture, and reason type/message/icons
     * fields.
     *
     * @return boolean denoting whether or not the profile is complete
     */
    public boolean isCompleteUserProfile() {
        return completeUserProfile;
    }
    
    public boolean isVisible() {
    	return isVisibleTo;
    }
    
    public String getGameIdentity() {
    	return gameIdentity;
    }
    
    public String getGameLastPlayed() {
    	return gameLastPlayed;
    }
    
    /**
     * Custom-scheme URI built from the username. openActivity hands it to the system as an
     * ACTION_VIEW intent.
     */
    public String getUri() {
    	return "heyzap://user/" + getUsername();
    }
    
    public String getProfileImageId() {
    	return profileImageId;
    }
    
    public String getCoverImageId() {
    	return coverImageId;
    }
    
    public void openActivity(Context context) {
        Uri actionUri = Uri.parse(getUri());
        Intent intent = new Intent(Intent.ACTION_VIEW, actionUri);
        context.startActivity(intent);
    }

    /**
     * True only for a mutual follow. For example, isFollower true and isFollowing false gives
     * false.
     */
    public Boolean canMessage() {
        if (this.isFollower() && this.isFollowing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empty callbacks that callers override as needed. In this class, follow calls only
     * onFollowComplete.
     */
    public static class FollowCompleteHandler {
        public void onFollowComplete() {
        }

        public void onFollowFailed() {
        }
    }

    public void follow(final Context context, final String sourcePage) {
        this.follow(context, sourcePage, null, true);
    }

    public void follow(final Context context, final String sourcePage, final FollowCompleteHandler completeHandler) {
        this.follow(context, sourcePage, completeHandler, true);
    }

    /**
     * A registered user posts "follow" with this username. Otherwise, when the context is a
     * HeyzapActivity, it opens login with DO_FOLLOW_ON_RETURN. For any other context nothing
     * happens.
     */
    public void follow(final Context context, final String sourcePage, final FollowCompleteHandler completeHandler, boolean showLoading) {
        if (CurrentUser.isRegistered()) {
            HeyzapRequestParams params = new HeyzapRequestParams();

            params.put("to_follow_username", this.getUsername());

            HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Registration is checked again because it can change while the request is in
                    // flight.
                    if (CurrentUser.isRegistered()) {
                        setIsFollowing(true);
                        // A private profile leaves the follow pending as a request, so
                        // followRequested copies isPrivate. For example, isPrivate true gives
                        // followRequested true.
                        setIsFollowRequested(isPrivate());
                        CurrentUser.get().incrementFollowing();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("from_page", sourcePage);
                        Analytics.event("user-followed", params);
                        if (completeHandler != null) {
                            completeHandler.onFollowComplete();
                        }
                    }
                }
            };
            // The autocomplete provider is updated before the request is sent, not after it
            // succeeds.
            UserAutocompleteProvider.followUser(this);
            // The loading text is attached to the given context only when showLoading is true. The
            // two shorter overloads always pass true.
            if (showLoading) {
                responseHandler.setLoadingText(context, "Following user...");
            }
            HeyzapRestClient.post(context, "follow", params, responseHandler);
        } else if (context instanceof HeyzapActivity) {
            ((HeyzapActivity) context).login(HeyzapActivity.DO_FOLLOW_ON_RETURN, "Sign in to follow your friend!");
        }
    }

    public static class UnfollowCompleteHandler {
        public void onUnfollowComplete() {
        }

        public void onUnfollowFailed() {
        }
    }

    public void unfollow(final Context context) {
        this.unfollow(context, null, true);
    }

    public void unfollow(final Context context, final UnfollowCompleteHandler completeHandler) {
        this.unfollow(context, completeHandler, true);
    }

    /**
     * Mirrors follow, but posts "unfollow". If the current user is not registered, it does nothing
     * and prompts no login.
     */
    public void unfollow(final Context context, final UnfollowCompleteHandler completeHandler, boolean showLoading) {
        if (CurrentUser.isRegistered()) {
            HeyzapRequestParams params = new HeyzapRequestParams();

            params.put("un_follow_username", this.getUsername());

            HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (CurrentUser.isRegistered()) {
                        // The local state changes only after success, with the current user's
                        // following count decremented first.
                        CurrentUser.get().decrementFollowing();
                        setIsFollowing(false);

                        if (completeHandler != null) {
                            completeHandler.onUnfollowComplete();
                        }
                    }
                }
            };
            if (showLoading) {
                responseHandler.setLoadingText(context, "Unfollowing...");
            }
            HeyzapRestClient.post(context, "unfollow", params, responseHandler);
        }
    }

    /**
     * Always throws, so callers must not offer invites for an existing User.
     */
    public void invite(Context context, InviteCompleteHandler completeHandler) {
        throw new RuntimeException("Can't invite existing users");
    }

    /**
     * Launches the activity for this user's URI (usually a profile page)
     *
     * @param context
     */
    public void launchDetails(Context context) {
        this.openActivity(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field. Each list is written as its size
     * followed by its elements. accountAge, followRequested, lastCheckedIn, gameIdentity and
     * gameLastPlayed are not written, so a parceled copy keeps their initial values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(displayName);
        dest.writeString(iconUrl);
        dest.writeString(largeIcon);
        dest.writeString(pictureBig);
        dest.writeString(profileImageId);
        dest.writeString(coverImageId);
        dest.writeInt(followingCount);
        dest.writeInt(followersCount);
        dest.writeInt(badgesCount);
        dest.writeInt(checkinsCount);
        dest.writeInt(registered ? 1 : 0);
        dest.writeInt(isFollowing ? 1 : 0);
        dest.writeInt(isFollower ? 1 : 0);
        dest.writeInt(gamesPlayingCount);
        dest.writeInt(bossCount);
        dest.writeInt(isPrivate ? 1 : 0);
        dest.writeList(reasonIcons);
        dest.writeString(reasonMessage);
        dest.writeString(reasonType);
        dest.writeInt(hasPicture ? 1 : 0);
        dest.writeInt(canSkipTutorial ? 1 : 0);
        dest.writeInt(completeUserProfile ? 1 : 0);
        dest.writeInt(isVisibleTo ? 1 : 0);

        // Games Playing
        dest.writeInt(gamesPlaying.size());

        // toArray takes a snapshot of the copy-on-write list, and the loop then writes each
        // element of that snapshot.
        GameMini[] gamesArray = new GameMini[gamesPlaying.size()];
        gamesArray = gamesPlaying.toArray(gamesArray);
        for (GameMini game : gamesArray) {
            game.writeToParcel(dest, flags);
        }

        // Followers
        dest.writeInt(followers.size());

        UserMini[] usersArray = new UserMini[followers.size()];
        usersArray = followers.toArray(usersArray);
        for (UserMini aUser : usersArray) {
            aUser.writeToParcel(dest, flags);
        }

        // Following
        dest.writeInt(following.size());

        usersArray = new UserMini[following.size()];
        usersArray = following.toArray(usersArray);
        for (UserMini aUser : usersArray) {
            aUser.writeToParcel(dest, flags);
        }

        // MiniBadges
        dest.writeInt(badgesMini.size());

        BadgeMini[] badgesArray = new BadgeMini[badgesMini.size()];
        badgesArray = badgesMini.toArray(badgesArray);
        for (BadgeMini aMiniBadge : badgesArray) {
            aMiniBadge.writeToParcel(dest, flags);
        }

        dest.writeString(bio);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int x) {
            return new User[x];
        }
    };

    /**
     * Reads in exactly the order writeToParcel uses. The lists are appended to without clearing,
     * so this relies on the empty lists the Parcel constructor creates.
     */
    public void readFromParcel(Parcel in) {
        username = in.readString();
        displayName = in.readString();
        // Goes through setIconUrl so the icon image is rebuilt from the URL.
        setIconUrl(in.readString());
        largeIcon = in.readString();
        pictureBig = in.readString();
        profileImageId = in.readString();
        coverImageId = in.readString();
        followingCount = in.readInt();
        followersCount = in.readInt();
        badgesCount = in.readInt();
        checkinsCount = in.readInt();
        registered = in.readInt() == 1;
        isFollowing = in.readInt() == 1;
        isFollower = in.readInt() == 1;
        gamesPlayingCount = in.readInt();
        bossCount = in.readInt();
        isPrivate = in.readInt() == 1;
        reasonIcons = in.readArrayList(String.class.getClassLoader());
        reasonMessage = in.readString();
        reasonType = in.readString();
        hasPicture = in.readInt() == 1;
        canSkipTutorial = in.readInt() == 1;
        completeUserProfile = in.readInt() == 1;
        isVisibleTo = in.readInt() == 1;

        int numGames = in.readInt();
        GameMini similarGame;
        for (int i = 0; i < numGames; i++) {
            similarGame = new GameMini(in);
            gamesPlaying.add(similarGame);
        }

        // These locals hide the followersCount and followingCount fields. They hold the lengths of
        // the parceled lists, not the profile totals read earlier.
        int followersCount = in.readInt();
        UserMini follower;
        for (int i = 0; i < followersCount; i++) {
            follower = new UserMini(in);
            followers.add(follower);
        }

        int followingCount = in.readInt();
        UserMini followingUser;
        for (int i = 0; i < followingCount; i++) {
            followingUser = new UserMini(in);
            following.add(followingUser);
        }

        int miniBadgeCount = in.readInt();
        BadgeMini miniBadge;
        for (int i = 0; i < miniBadgeCount; i++) {
            miniBadge = new BadgeMini(in);
            badgesMini.add(miniBadge);
        }

        bio = in.readString();
    }

    /**
     * Both null and the empty string come back as null, so callers need only a null check.
     */
    public String getBio() {
        if ((bio == null) || (bio.length() == 0)) {
            return null;
        } else {
            return bio;
        }
    }

    public void setBio(String newBio) {
        bio = newBio;
    }

    /*
     * Return whether or not a user is new
     * @return user is new
     */
    public boolean isNew() {
        // Treats accountAge as seconds. For example, 43200 gives 12 hours, so the user is new,
        // while 90000 gives 25 hours, so the user is not. A null age always counts as not new.
        if (accountAge != null) {
            Double hours = accountAge.intValue() / 60.0 / 60.0;
            if (hours < 24)
                return true;
        }

        return false;
    }

    /**
     * Strips a leading "fb_" prefix, then downloads and decodes the large picture, blocking the
     * calling thread. Any exception makes it return null, and decodeStream can also return null.
     */
    public static Bitmap getFacebookProfilePic(String username) {
        Bitmap bitmapImage = null;

        if (username.startsWith("fb_")) {
            username = username.substring(3);
        }

        try {
            InputStream in = (InputStream) new URL("http://graph.facebook.com/" + username + "/picture?type=large").getContent();
            bitmapImage = BitmapFactory.decodeStream(in);

        } catch (Exception e) {
        }

        return bitmapImage;
    }


    /**
     * Same lazy pattern with the round small filter. setProfileImageId and clearStreamIcons do not
     * reset this cached image.
     */
    public SmartImage getSmallCircleStreamIcon() {
        if (smallCircleStreamIcon == null) {
            if (profileImageId != null) {
                smallCircleStreamIcon = new DynamicImage(profileImageId, "small");
                smallCircleStreamIcon.addFilter(new Filters.GroupedStreamUserIconRoundSmallFilter());
            } else {
                smallCircleStreamIcon = getSmallCircleStreamIcon(iconUrl);
            }
        }
        return smallCircleStreamIcon;
    }

    public static SmartImage getSmallCircleStreamIcon(String url) {
        SmartImage icon = new WebImage(url);
        icon.addFilter(new Filters.GroupedStreamUserIconRoundSmallFilter());
        return icon;
    }

	/**
	 * Changes the username only. The icons and ModelCache are left as they were.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
