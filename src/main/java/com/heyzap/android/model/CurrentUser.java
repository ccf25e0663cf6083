/*
 * Holds the signed-in user as a process-wide singleton built from the server's profile JSON and
 * mirrored in SharedPreferences. load() first applies any cached response through setFromJson(...,
 * true), then requests get_user_data; on success it applies and re-caches that response and
 * refreshes the Facebook token. setFromJson replaces the singleton, or sets it to null when the
 * profile is unregistered or malformed, pushes unread counts to the UI and syncs preferences. When
 * the icon or username differs and the data did not come from the cache, it notifies the
 * registered UserChangedListeners. Other members keep counters, per-user flags and the Facebook
 * token in the "User" and "facebook" preference files, and post some changes to the server.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.android.FacebookLogin;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.image.FakeImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.receiver.C2DMHandler;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.LeaderboardScoreLauncher;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.RequestCache;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;
import org.json.heyzap.JSONTokener;

public class CurrentUser extends User {
    /**
     * Preference file for the cached response, the rate-dialog flag, share and user defaults, the
     * referrer and the share-plays flag.
     */
    private static final String PREFS_NAME = "User";
    /**
     * The signed-in user, or null when nobody is registered; setFromJson swaps in a whole new
     * instance rather than updating this one.
     */
    private static CurrentUser currentUser;
    private boolean hasSeenRateDialog = false;
    private Boolean facebookConnected = false;
    private Boolean twitterConnected = false;
    private int unreadNotificationCount = 0;
    private int unreadMessagesCount = 0;
    /**
     * Set by local counter changes and by setDirty(); nothing in this class clears it, and a fresh
     * instance from setFromJson starts clean.
     */
    private boolean dirty = false;
    private String facebookAccessToken = null;
    /**
     * Per-key running totals for getAndIncrementAnalyticsCount, created lazily and kept only in
     * memory, so they restart with each new CurrentUser.
     */
    private Map<String, Integer> analyticsCounts;
    private long facebookTokenLastExtended = 0;
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000; token extension is skipped if the last
     * successful one is newer than this.
     */
    private long FACEBOOK_ACCESS_TOKEN_CHECK_PERIOD = 24 * 60 * 60 * 1000;
    private String FACEBOOK_ACCESS_TOKEN_SETTING = "access_token";
    private String FACEBOOK_EXPIRES_AT_SETTING = "expires_at";
    private String FACEBOOK_SETTINGS = "facebook";
    private String FACEBOOK_EXTENDED_AT = "last_extended_millis";
    private Set<String> autoCheckinPackages;
    /**
     * Static and set by both the constructor and setFromJson, so it becomes true once any cached
     * or server response has been processed, even an unregistered one.
     */
    private static boolean loaded = false;

    /**
     * getBoolean makes facebook_connected and twitter_connected required; if either is missing
     * this throws JSONException, which setFromJson treats as signed out.
     */
    public CurrentUser(JSONObject jobj) throws JSONException {
        super(jobj, true);
        
        hasSeenRateDialog = PrefsUtils.getPrefs(PREFS_NAME).getBoolean("SeenRateDialog", false);
        
        // if the server says that a user has seen the rate dialog, then don't show it again
        boolean netHasSeenRateDialog = jobj.optBoolean("SeenRateDialog", false);
        // A server false never clears a local true, so once seen on this device the flag stays
        // set.
        if (netHasSeenRateDialog && !hasSeenRateDialog){
            new PrefsUtils.AsyncEditor(PREFS_NAME) {
                @Override
                public void edit(SharedPreferences.Editor e) {
                    e.putBoolean("SeenRateDialog", true);
                }
            }.commit();
            hasSeenRateDialog = true;
        }

        facebookConnected = jobj.getBoolean("facebook_connected");
        twitterConnected = jobj.getBoolean("twitter_connected");
        // Missing counts default to 0.
        unreadNotificationCount = jobj.optInt("new_notifications", 0);
        unreadMessagesCount = jobj.optInt("new_messages", 0);
        loaded = true;


        // setCurrentUser only runs after this constructor returns, so here the static still refers
        // to the previous user; the token is written to that instance and to the shared "facebook"
        // preferences.
        if (currentUser != null) {
            currentUser.setFacebookAccessToken(jobj.optString("facebook_access_token", null));
        }
    }

    /**
     * Receives CurrentUser.get() at notification time, which is null after a sign-out.
     */
    public static abstract class UserChangedListener {
        public abstract void onUserChanged(User user);
    }

    /**
     * Last cropped picture from uploadNewProfilePicture, kept in memory only.
     */
    private static Bitmap localProfileIcon;

    public static CurrentUser get() {
        return currentUser;
    }

    /**
     * Synchronized on the class. Setting null also removes the stored leaderboard info; a non-null
     * user's username is passed to Crittercism except in dev builds.
     */
    private synchronized static void setCurrentUser(CurrentUser user) {
        currentUser = user;
        if (user == null){
            clearUserData();
        }
        if (user != null && !Utils.isDev()){
            Crittercism.setUsername(user.getUsername());
        }
    }

    private static void clearUserData() {
        LeaderboardScoreLauncher.removeLeaderboardInfoFromPhone(HeyzapApplication.getContext());    
    }

    public static void load() {
        String cachedProfile = getCachedProfile();
        // An absent or blank cache goes straight to the network request. Cached data is applied
        // with fromCache=true, so it never fires listeners.
        if (cachedProfile != null && cachedProfile.trim().length() > 0) {
            try {
                JSONObject profile = (JSONObject) new JSONTokener(cachedProfile).nextValue();
                Logger.log("Heyzap", "Setting sharing plays in cache");
                setFromJson(profile, true);
            } catch (JSONException e) {
                // A corrupt cache is only logged; the network request below still runs.
                e.printStackTrace();
            }
        }
        HeyzapRestClient.get(null, "get_user_data", new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.log("Heyzap", "Setting sharing plays in get_user_data");
                setFromJson(response);
                // Saves the whole response, not just "profile", because load() feeds the cached
                // string back into setFromJson, which expects the outer object.
                CurrentUser.saveCachedProfile(response);

                // Only a Facebook-connected profile whose response carries a token gets it stored
                // and extended; the extension itself is throttled to once a day.
                if (currentUser != null && currentUser.isFacebookConnected() && response.has("facebook_access_token")) {
                    try {
                        currentUser.setFacebookAccessToken(response.getString("facebook_access_token"));
                        currentUser.extendFacebookAccessToken();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                    
                }
            }

            @Override
            public boolean suppressSpinner() {
                return true;
            }
        });
    }

    public static void setFromJson(JSONObject response) {
        setFromJson(response, false);
    }

    public static void setFromJson(JSONObject response, boolean fromCache) {
        // Captured before replacement so the icon and username can be compared afterwards.
        User oldUser = currentUser;
        boolean differentIcon = false;
        boolean differentUsername = false;
        try {
            Logger.log("response", response);
            // getJSONObject throws when "profile" is absent, so that case ends in the catch below
            // and signs the user out.
            JSONObject profile = response.getJSONObject("profile");
            Logger.log("profile", profile);
            if (profile != null && profile.getBoolean("registered")) {
                // C2DM registration only happens on a transition from no user to a registered one.
                if (currentUser == null) {
                    C2DMHandler.register(true);
                }
                setCurrentUser(new CurrentUser(profile));
                ActionBarView.setNotificationCount(currentUser.getUnreadNotificationCount());
                NotificationCenter.saveCounts(currentUser.getUnreadNotificationCount(), currentUser.getUnreadMessagesCount());
            } else {
                setCurrentUser(null);
            }
            loaded = true;
            // When the server says preferences are not synced, local values are pushed up;
            // otherwise the server's values overwrite local ones. Without the key nothing is
            // synced.
            if (response.has("preferences") && response.getJSONObject("preferences").has("synced_with_client")) {
                if (!response.getJSONObject("preferences").getBoolean("synced_with_client")) {
                    PrefsUtils.pushPrefsToRemote();
                } else {
                    PrefsUtils.setManyPrefs(response.getJSONObject("preferences"));
                }
            }
        } catch (JSONException e) {
            setCurrentUser(null);
            e.printStackTrace();
        }

        // Counts only when both users exist; sign-in and sign-out are caught by the username check
        // below.
        if (oldUser != null && currentUser != null && !oldUser.getIconUrl().equals(currentUser.getIconUrl())) {
            differentIcon = true;
        } else {
            differentIcon = false;
        }

        String oldUsername = oldUser == null ? null : oldUser.getUsername();
        // matchesUsername is false for a null name, so any transition counts. For example, old
        // null and new "bob" gives different, old "bob" and now signed out gives different, and
        // old null with still no user also gives different.
        if (!matchesUsername(oldUsername)) {
            differentUsername = true;
        }
        
        if (currentUser != null) {
            // Reads the key from the outer response; when it is absent, optString returns null and
            // null is stored, replacing the earlier token.
            currentUser.setFacebookAccessToken(response.optString("facebook_access_token", null));
        }
        

        if (!fromCache && (differentIcon || differentUsername)) {
            onUserChanged();
        }
    }
    
    public static boolean isRegistered() {
        return currentUser != null;
    }

    public String getFacebookAccessToken() {
        // Falls back to the stored token only for a connected user; the stored value is cached in
        // the field after the first read.
        if (facebookAccessToken == null && facebookConnected) {
            facebookAccessToken = PrefsUtils.getPrefs(FACEBOOK_SETTINGS).getString(FACEBOOK_ACCESS_TOKEN_SETTING, null);
        }
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String accessToken) {
        // The field is set at once and the preference is committed asynchronously, so the getter
        // sees the new value immediately.
        PrefsUtils.asyncCommit(PrefsUtils.getPrefs(FACEBOOK_SETTINGS).edit().putString(FACEBOOK_ACCESS_TOKEN_SETTING, accessToken));
        this.facebookAccessToken = accessToken;
    }

    protected Long getFacebookExpiry() {
        // 0 when no expiry has been stored.
        return PrefsUtils.getPrefs(FACEBOOK_SETTINGS).getLong(FACEBOOK_EXPIRES_AT_SETTING, 0);
    }

    public void setFacebookExpiry(Long expiryTime) {
        PrefsUtils.asyncCommit(PrefsUtils.getPrefs(FACEBOOK_SETTINGS).edit().putLong(FACEBOOK_EXPIRES_AT_SETTING, expiryTime));
    }

    public void extendFacebookAccessToken() {
        long now = System.currentTimeMillis();
        if (!facebookConnected) {
            // not connected via facebook, don't bother
            return;
        }
        // For example, last extended 10 hours ago gives 36,000,000 ms, which is below 86,400,000,
        // so it returns. The timestamp is written only in onComplete, so a failed attempt is
        // retried on the next call.
        long lastExtended = PrefsUtils.getPrefs(FACEBOOK_SETTINGS).getLong(FACEBOOK_EXTENDED_AT, 0) ;
        if (now - lastExtended < FACEBOOK_ACCESS_TOKEN_CHECK_PERIOD) {
            return;
        }
        final String accessToken = getFacebookAccessToken();
        if (accessToken != null) {
            final Facebook facebook = FacebookLogin.getFacebook();
            // The shared Facebook object is loaded with the stored token before asking for an
            // extension.
            facebook.setAccessToken(accessToken);
            facebook.extendAccessToken(HeyzapApplication.getContext(), new Facebook.ServiceListener() {
                @Override
                public void onComplete(Bundle values) {
                    PrefsUtils.asyncCommit(PrefsUtils.getPrefs(FACEBOOK_SETTINGS).edit().putLong(FACEBOOK_EXTENDED_AT, System.currentTimeMillis()));
                    // only report to the server when the token or its expiry actually changed
                    if (!accessToken.equals(facebook.getAccessToken()) || getFacebookExpiry() != facebook.getAccessExpires()) {
                        CurrentUser.this.setFacebookAccessToken(facebook.getAccessToken());
                        CurrentUser.this.setFacebookExpiry(facebook.getAccessExpires());
                        
                        // fetch their facebook information
                        HeyzapApplication.postAsync(new Runnable() {

                            @Override
                            public void run() {
                                String userId = null;
                                String email = null;
                                String gender = null;

                                // Any failure or missing field leaves that value null and it is
                                // left out of the request; the token and expiry are posted
                                // regardless.
                                try {
                                    JSONObject json = Utils.parseJson(facebook.request("me"));
                                    if (json.has("id")) {
                                        userId = json.getString("id");
                                    }
                                    if (json.has("email")) {
                                        email = json.getString("email");
                                    }
                                    if (json.has("gender")) {
                                        gender = json.getString("gender");
                                    }
                                } catch (JSONException ex1) {
                                    ex1.printStackTrace();
                                } catch (FacebookError ex2) {
                                    ex2.printStackTrace();
                                } catch (MalformedURLException ex3) {
                                    ex3.printStackTrace();
                                } catch (IOException ex4) {
                                    ex4.printStackTrace();
                                }

                                HeyzapRequestParams params = new HeyzapRequestParams();

                                params.put("accessToken", facebook.getAccessToken());
                                params.put("expires", String.valueOf(facebook.getAccessExpires()));

                                if (userId != null) {
                                    params.put("facebook_uid", userId);
                                }
                                if (email != null) {
                                    params.put("facebook_email", email);
                                }
                                if (gender != null) {
                                    params.put("facebook_gender", gender);
                                }
                                
                                HeyzapRestClient.post(HeyzapApplication.getContext(), "facebook_token_update", params);
                            }
                        });
                    }
                }
                
                // Errors are ignored and the extended-at time is not updated, so the next call
                // tries again.
                @Override
                public void onFacebookError(FacebookError e) {
                }
                
                @Override
                public void onError(Error e) {
                }
            });
        }
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public void clearUnreadNotificationCount() {
        // Only a nonzero notification count marks the user dirty. The message count is zeroed too
        // but never sets dirty, and the action bar badge is reset either way.
        if (unreadNotificationCount != 0) {
            dirty = true;
        }
        unreadNotificationCount = 0;
        unreadMessagesCount = 0;
        ActionBarView.setNotificationCount(0);
    }

    public void incrementFollowing() {
        incrementFollowing(1);
    }

    public void incrementFollowing(int count) {
        // Not bounded in either direction; decrementFollowing can take the count below zero.
        followingCount += count;
        dirty = true;
    }
    
    public void decrementFollowing() {
        followingCount--;
        dirty = true;
    }

    public void incrementBadges() {
        badgesCount += 1;
        dirty = true;
    }
    public void incrementCheckins() {
        checkinsCount += 1;
        dirty = true;
    }
    public boolean isDirty() {
        return dirty;
    }


    public boolean isFacebookConnected() {
        return facebookConnected;
    }

    public boolean isTwitterConnected() {
        return twitterConnected;
    }

    public boolean shouldSharePlaysWithFacebook(){
      // Defaults to true until setSharePlaysWithFacebook writes a value.
      return PrefsUtils.getPrefs("User").getBoolean("share_plays_on_facebook", true);
    }

    /**
     * Synchronized on this instance and returns the total after adding. For example, ("x", 2)
     * returns 2, then ("x", 3) returns 5.
     */
    public synchronized int getAndIncrementAnalyticsCount(String key, int inc) {
        if (analyticsCounts == null) {
            analyticsCounts = new HashMap<String, Integer>();
        }
        Integer count = analyticsCounts.get(key);
        if (count == null) {
            count = Integer.valueOf(0);
        }
        count += inc;
        analyticsCounts.put(key, count);
        return count;
    }

    public static boolean matchesUsername(String username) {
        // False for a null username or when nobody is signed in.
        return username != null && isRegistered() && username.equals(currentUser.getUsername());
    }

    /**
     * True when registration state and name disagree. For example, signed in as "bob" with "amy"
     * gives true, signed in as "bob" with null gives true, and signed out with null gives false.
     */
    public static boolean userChanged(String username) {
        return (isRegistered() && username == null) || 
            (!isRegistered() && username != null) ||
            (isRegistered() && !username.equals(currentUser.getUsername()));
    }

    public static String getCachedProfile() {
        // The raw string saved by saveCachedProfile, or null if none.
        return PrefsUtils.getPrefs(PREFS_NAME).getString("user", null);
    }
    
    public static void setDirty() {
        if (currentUser != null) {
            currentUser.dirty = true;
        }
    }

    public static void saveCachedProfile(final JSONObject profile) {
        new PrefsUtils.AsyncEditor(PREFS_NAME) {
            public void edit(SharedPreferences.Editor e) {
                e.putString("user", profile.toString());
            }
        }.commit();
    }

  public static boolean isShareDefault(String network) {
    // The key is the network name plus "ShareDefault", so "x" reads "xShareDefault"; it defaults
    // to true.
    return PrefsUtils.getPrefs(PREFS_NAME).getBoolean(network + "ShareDefault", true);
  }

  public static void setShareDefault(final String network, final boolean val) {
    new PrefsUtils.AsyncEditor(PREFS_NAME) {
      public void edit(SharedPreferences.Editor e) {
        e.putBoolean(network + "ShareDefault", val);
      }
    }.commit();
  }
  
  public static boolean isDefault(String name, boolean defaultState) {
    // The key is the name plus "UserDefault"; the caller supplies the default.
    return PrefsUtils.getPrefs(PREFS_NAME).getBoolean(name + "UserDefault", defaultState);
  }

  public static void setDefault(final String name, final boolean val) {
    new PrefsUtils.AsyncEditor(PREFS_NAME) {
      public void edit(SharedPreferences.Editor e) {
        e.putBoolean(name + "UserDefault", val);
      }
    }.commit();
  }
  
  public static String getReferrer() {
    // Returns the empty string when no referrer has been stored.
    return PrefsUtils.getPrefs(PREFS_NAME).getString("user_referrer", "");
  }

  public static void setReferrer(final String referrer) {
    new PrefsUtils.AsyncEditor(PREFS_NAME) {
      public void edit(SharedPreferences.Editor e) {
        e.putString("user_referrer", referrer);
      }
    }.commit();
  }
  
  public boolean hasSeenRateDialog(){

    return hasSeenRateDialog;
  }
  
  public void setSeenRateDialog(){
    // The local flag and preference are set first; the server post has no failure handling, so
    // only the device copy is certain.
    hasSeenRateDialog = true;
    new PrefsUtils.AsyncEditor(PREFS_NAME) {
      public void edit(SharedPreferences.Editor e) {
        e.putBoolean("SeenRateDialog", true);
      }
    }.commit();

    HeyzapRequestParams params = new HeyzapRequestParams();
    params.put("preference", "SeenRateDialog");
    params.put("value", "true");
    
    HeyzapRestClient.post(null, "set_user_preference", params, new HeyzapResponseHandler(){
      public boolean suppressSpinner() {
          return true;
      }
    });
  }
  
  /**
   * value must be non-null: it is unboxed both for the preference and for the "true"/"false"
   * request string.
   */
  public void setSharePlaysWithFacebook(final Boolean value){
    new PrefsUtils.AsyncEditor(PREFS_NAME) {
      public void edit(SharedPreferences.Editor e) {
        e.putBoolean("share_plays_on_facebook", value);
      }
    }.commit();

    HeyzapRequestParams params = new HeyzapRequestParams();
    params.put("preference", "share_plays_on_facebook");
    params.put("value", value ? "true" : "false");
    
    HeyzapRestClient.post(null, "set_user_preference", params, new HeyzapResponseHandler(){
      public boolean suppressSpinner() {
          return true;
      }
    });
    
  }
  
  public static void setLocalProfileIcon(Bitmap icon) {
    localProfileIcon = icon;
  }
  
  public static Bitmap getLocalProfileIcon() {
    return localProfileIcon;
  }
  
  public static boolean loaded() {
    return loaded;
  }
  
    /**
     * Guarded by its own monitor. Listeners run while the lock is held during iteration, so
     * registering or unregistering from inside onUserChanged would modify the list mid-loop.
     */
    private static List<UserChangedListener> userChangedListeners = new LinkedList<UserChangedListener>();
    
    public static void onUserChanged() {
        synchronized (userChangedListeners) {
            for (UserChangedListener l : userChangedListeners) {
                l.onUserChanged(CurrentUser.get());
            }
        }
    }

    public static void registerUserChangedListener(UserChangedListener l) {
        synchronized (userChangedListeners) {
            userChangedListeners.add(l);
        }
    }

    public static void unregisterUserChangedListener(UserChangedListener l) {
        synchronized (userChangedListeners) {
            userChangedListeners.remove(l);
        }
    }
    
  public static void uploadNewProfilePicture(final Activity activity, Bitmap newImage, final ImageView imageView, final int statusIconId) {
    // A null image does nothing at all.
    if (newImage != null) {
      HeyzapRequestParams params = new HeyzapRequestParams();
      params.put("image_data", ImageUtils.serialize(newImage));
      params.put("type", "profile");
      Analytics.event("profile-photo-upload-attempt");
      
      // This 109x109 crop is shown in imageView and kept as the local profile icon until the
      // server copy is fetched.
      Bitmap croppedImage = ImageUtils.makeThumbnail(newImage, 109.0, 109.0);
      
      // Marks the user as having a picture and evicts both cached icon URLs, so the next load
      // fetches the new image.
      if (isRegistered()) {
        get().forceHasProfilePicture();
        WebImage.removeFromCache(get().getIconUrl());
        WebImage.removeFromCache(get().getLargeIconUrl());
      }
      // If the activity has a view with this id, it gets a 50x50 thumbnail with the stream icon
      // filter.
      SmartImageView statusUpdateIcon = (SmartImageView) activity.findViewById(statusIconId);
      if (statusUpdateIcon != null) {
        Bitmap superCroppedImage = ImageUtils.makeThumbnail(newImage, 50, 50);
        FakeImage fakeSmartImage = new FakeImage(superCroppedImage);
        fakeSmartImage.addFilter(new Filters.StreamUserIconFilter(42));
        statusUpdateIcon.setImage(fakeSmartImage);
      }
      if (imageView != null) {
        imageView.setImageDrawable(new BitmapDrawable(croppedImage));
      }
      
      CurrentUser.setLocalProfileIcon(croppedImage);
      HeyzapRestClient.post(activity, "upload_user_image", params, new HeyzapResponseHandler(){
	        @Override
	        public void onSuccess(JSONObject response) {
                // A successful upload reapplies the response, then empties the image and request
                // caches so no stale pictures or listings remain.
                CurrentUser.setFromJson(response);
                WebImage.clearCache();
                RequestCache.instance().clear();
                try {
                    if (response.has("profile")) {
                        User user = User.createOrUpdate(response.getJSONObject("profile"));
                        user.clearStreamIcons();
                        Analytics.event("profile-photo-upload-success");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }

	        @Override
	        public void onFailure(Throwable e) {
            // Failure is only logged; the local preview set above stays in place.
            Logger.log("Image Post Error");
	          e.printStackTrace();
	        }
      });
    }
  }
}
