/*
 * Models a game: identified by package name or logical id, filled from server JSON by initialize,
 * cached through ModelCache, and passed between activities as a Parcelable. createOrUpdate reuses
 * the cached instance keyed by logical package, so repeated server responses update one shared
 * object, while the JSON constructor registers new ones. Icons resolve lazily, preferring a web
 * URL once set and otherwise the installed package's bitmap. writeToParcel and readFromParcel must
 * keep exactly the same field order, because the parcel carries no keys. The launch methods put
 * this game in the "game" extra of intents for the detail, check-in, leaderboard and
 * play-with-friends screens.
 */
package com.heyzap.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.Leaderboards;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.dialog.PersistentPlayOverlay;
import com.heyzap.android.image.BitmapImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.OpenHelper;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Game extends Package implements Parcelable, Launchable {
	public static final int FALLBACK_DRAWABLE = R.drawable.default_games_icon;
	/**
	 * Required by Parcelable; rebuilding goes through Game(Parcel), which reads fields back in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		@Override
		public Game createFromParcel(Parcel in) {
			return new Game(in);
		}

		@Override
		public Game[] newArray(int size) {
			return new Game[size];
		}
	};
	private String iconUrl;
	private String largeIconUrl;
	private String bannerUrl;
	private String price;
	private int totalPlayers = 0;
	private int totalCheckins = 0;
	private int totalTips = 0;
	private User boss = null;
	private ArrayList<String> screenshots = new ArrayList<String>();
	private ArrayList<String> screenshotImageIds = new ArrayList<String>();
	private ArrayList<String> playerFaceUrls;
	private String logicalPackage;
	private boolean inMarket;
	private String platform;
	private String author;
	private User bestFriendPlaying;
	private int totalFriendsPlaying;
	private String description;
	private String shortDescription;
	private boolean bossIsFirstFace;
	private int mobileGameId;
	private ArrayList<UserMini> players;
	private int likeCount;
	private boolean userLikes;
	private ArrayList<GameMini> similarGames = new ArrayList<GameMini>();
	/**
	 * Set only by initialize or restored from a parcel, so it tells a name-only stub apart from a
	 * game filled with server data.
	 */
	private boolean serverDataLoaded = false;
	private boolean addable = false;
	/**
	 * Stays -1 when the server sends no rating_count, which separates an unknown count from zero
	 * ratings.
	 */
	private int ratingsCount = -1;
	private boolean isFireSupported = false;
	private int totalPlayerIdentities;

	private boolean hasUserIdentity;
	private ArrayList<String> reasonIcons;
	private String reasonMessage;
	private String reasonType;
	private SmartImage icon;
	private SmartImage largeIcon;
	private SmartImage bannerIcon;
	private SmartImage largeStreamIcon;
	private SmartImage smallStreamIcon;
	private double rating;
	private String playerIdentity;
	private boolean hasLeaderboards;
	private boolean hasAchievements;

	public User getBestFriendPlaying() {
		return bestFriendPlaying;
	}

	/**
	 * players must exist before readFromParcel appends to it; similarGames is already created at
	 * its declaration.
	 */
	public Game(Parcel in) {
		players = new ArrayList<UserMini>();

		readFromParcel(in);
	}

	public Game(String packageName) {
		super(packageName);
		players = new ArrayList<UserMini>();
	}

	public Game(int logicalGameId) {
		super(logicalGameId);
		players = new ArrayList<UserMini>();
	}

	/**
	 * Copies only the package name and display name from the given package.
	 */
	public Game(Package gamePkg) {
		super(gamePkg.getPackageName());
		this.name = gamePkg.getName();
		players = new ArrayList<UserMini>();
	}

	/**
	 * Protected so outside code goes through createOrUpdate; the game is added to ModelCache only
	 * after initialize has filled it, so the cached object is complete.
	 */
	protected Game(JSONObject gameData) throws JSONException {
		super(gameData.getString("package"));
		players = new ArrayList<UserMini>();
		initialize(gameData);
		ModelCache.addGame(this);
	}

	/**
	 * Builds lightweight games (package, name, leaderboard flag) for installed rows only, most
	 * recently installed or played first, ties broken by case-insensitive name; none of them has
	 * server data loaded.
	 */
	public static LinkedList<Game> getGamesForPlayTab() {
		LinkedList<Game> gamesWithLeaderboardsData = new LinkedList<Game>();
		Cursor cur = OpenHelper.getDatabase().rawQuery("SELECT package_name, game_name, has_leaderboards FROM `games` WHERE installed = 1 ORDER BY "
				+ "MAX(time_installed,last_played) DESC, lower(game_name) ASC", null);
		// The count check guards the do-while, which would otherwise read a row from a cursor that
		// has no first row.
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			do {
				Game g = new Game(cur.getString(0));
				g.name = cur.getString(1);
				g.hasLeaderboards = cur.getInt(2) == 1;
				gamesWithLeaderboardsData.add(g);
			} while ( cur.moveToNext() );
		}
		cur.close();
		return gamesWithLeaderboardsData;
	}

	/**
	 * The cache key is the logical package as a decimal string, so a payload without it looks up
	 * "0". A hit is updated in place, so every existing reference sees the new data; a miss builds
	 * and caches a new game.
	 */
	public static Game createOrUpdate(JSONObject gameData) throws JSONException {
		Game gameRequired = ModelCache.getGame(Integer.toString(gameData.optInt("logical_package", 0)));
		if (gameRequired != null) {
			gameRequired.initialize(gameData);
		} else {
			gameRequired = new Game(gameData);
		}
		return gameRequired;
	}

	public static Game fromUri(Uri uri) {
		Game game = null;
		if (uri != null && uri.getPathSegments().size() > 0) {
			String id = uri.getPathSegments().get(0);
			game = ModelCache.getGame(id);
		}
		return game;
	}

	/**
	 * Fields read with opt* defaults are reset whenever a key is absent, while fields behind a
	 * has() check keep their previous values, so a partial payload updates only what it carries.
	 */
	public void initialize(JSONObject gameData) throws JSONException {
		serverDataLoaded = true;

		String icon;

		// try to get large icon
		icon = gameData.optString("thumbnail_url_large");
		Logger.log("icon large", icon);

		// optString yields "" for a missing key, and the text "null" is treated as missing too, so
		// the lookup falls back from the large thumbnail to x80 and then to the plain thumbnail.
		if (icon == null || icon.equals("") || icon.equals("null")) {
			icon = gameData.optString("thumbnail_url_x80");
			Logger.log("icon x80", icon);
		}

		// fall back to the default thumbnail
		if (icon == null || icon.equals("") || icon.equals("null")) {
			icon = gameData.optString("thumbnail_url");
			Logger.log("icon fakkbacj", icon);
		}

		// The name is required: getString throws on a missing key and the remaining fields are
		// left untouched.
		name = gameData.getString("name").trim();
		setIconUrl(icon);

		totalPlayers = gameData.optInt("total_players", 0);
		totalCheckins = gameData.optInt("total_checkins", 0);
		totalTips = gameData.optInt("total_tips", 0);
		// Same string form that createOrUpdate uses as the cache key.
		logicalPackage = Integer.toString(gameData.optInt("logical_package", 0));
		inMarket = gameData.optBoolean("in_market", true);
		platform = gameData.optString("platform", "android");
		likeCount = gameData.optInt("like_count", 0);
		ratingsCount = gameData.optInt("rating_count", -1);
		userLikes = gameData.optBoolean("user_likes", false);
		// A game without a rating reads as 5.
		rating = gameData.optDouble("rating", 5);
		addable = gameData.optBoolean("addable", false);
		isFireSupported = gameData.optBoolean("is_fire_supported", false);
		totalPlayerIdentities = gameData.optInt("total_game_identities", 0);

		// The price is replaced only by a non-null, non-empty value; otherwise the earlier price
		// is kept.
		if (gameData.has("price") && !gameData.isNull("price") && !gameData.getString("price").equals("")) {
			price = gameData.getString("price");
		}

		if (gameData.has("faces")) {
			playerFaceUrls = Utils.toArrayList(gameData.getJSONArray("faces"));
		}

		if (gameData.has("mayor")) {
			boss = User.createOrUpdate(gameData.getJSONObject("mayor"));
		}

		if (gameData.has("author_name")) {
			author = gameData.getString("author_name");
		}

		if (gameData.has("banner_url")) {
			bannerUrl = gameData.getString("banner_url");
		}

		if (gameData.has("total_friends_playing")) {
			totalFriendsPlaying = gameData.getInt("total_friends_playing");
		}

		// An explicit JSON null is skipped here instead of being passed to User.createOrUpdate.
		if (gameData.has("best_friend_playing") && !gameData.isNull("best_friend_playing")) {
			bestFriendPlaying = User.createOrUpdate(gameData.getJSONObject("best_friend_playing"));
		}

		if (gameData.has("description")) {
			description = gameData.getString("description");
		}

		if (gameData.has("short_description")) {
			shortDescription = gameData.getString("short_description");
		}

		// Each list is cleared and refilled only when its key is present, so an absent key leaves
		// the old list intact.
		if (gameData.has("screenshot_urls")) {
			screenshots.clear();
			JSONArray json_screenshots = gameData.getJSONArray("screenshot_urls");
			for (int i = 0; i < json_screenshots.length(); i++) {
				screenshots.add(json_screenshots.getString(i));
			}
		}

		if (gameData.has("screenshot_image_ids")) {
			screenshotImageIds.clear();
			JSONArray json_screenshot_image_ids = gameData.getJSONArray("screenshot_image_ids");
			for (int i = 0; i < json_screenshot_image_ids.length(); i++) {
				screenshotImageIds.add(json_screenshot_image_ids.getString(i));
			}
		}

		if (gameData.has("similar_games_mini")) {
			similarGames.clear();
			JSONArray similarGamesList = gameData.getJSONArray("similar_games_mini");
			for (int i = 0; i < similarGamesList.length(); i++) {
				// A malformed entry is logged and skipped; the others are still added.
				try {
					GameMini similarGame = new GameMini(similarGamesList.getJSONObject(i));
					similarGames.add(similarGame);
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}

		if (gameData.has("id")) {
			mobileGameId = gameData.getInt("id");
		}

		if (gameData.has("players_mini")) {
			players.clear();
			JSONArray playerList = gameData.getJSONArray("players_mini");
			for (int i = 0; i < playerList.length(); i++) {
				try {
					UserMini gamePlayer = new UserMini(playerList.getJSONObject(i));
					players.add(gamePlayer);
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}

		if (gameData.has("boss_is_first_face")) {
			bossIsFirstFace = gameData.getBoolean("boss_is_first_face");
		}
		// A reason object must carry icons, message and type; any of them missing throws out of
		// initialize.
		if (gameData.has("reason")) {
			JSONObject reason = gameData.getJSONObject("reason");
			reasonIcons = Utils.toArrayList(reason.getJSONArray("icons"));
			reasonMessage = reason.getString("message");
			reasonType = reason.getString("type");
		}
		if (gameData.has("user_identity")) {
			hasUserIdentity = gameData.getBoolean("user_identity");
		}

		if (gameData.has("game_identity")) {
			playerIdentity = gameData.getString("game_identity");
		}

		// Sets the inherited marketLinkOverride field, so the server's download link replaces the
		// default one.
		if (gameData.has("app_download_link")) {
			marketLinkOverride = gameData.getString("app_download_link");
		}

		if (gameData.has("has_leaderboards")) {
			hasLeaderboards = gameData.getBoolean("has_leaderboards");
		}
		
		if (gameData.has("has_achievements")) {
			hasAchievements = gameData.getBoolean("has_achievements");
		}
	}

	public ArrayList<String> getScreenshots() {
		return screenshots;
	}

	public ArrayList<String> getScreenshotImageIds() {
		return screenshotImageIds;
	}

	public ArrayList<GameMini> getSimilarGames() {
		return similarGames;
	}

	public ArrayList<UserMini> getPlayers() {
		return players;
	}

	public boolean hasSimilarGames() {
		return !similarGames.isEmpty();
	}

	public String getDescription() {
		return description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getLogicalPackage() {
		return logicalPackage;
	}

	/**
	 * Get the display name of the game.
	 * 
	 * @return the game name
	 */
	@Override
	public String getName() {
		// Falls back to the package's own name when no display name has been set.
		String nameOut;
		if (name != null) {
			nameOut = name;
		} else {
			nameOut = super.getName();
		}
		return nameOut;
	}

	public boolean getHasUserIdentity() {
		return hasUserIdentity;
	}

	public String getGameIdentity() {
		return playerIdentity;
	}

	public boolean hasGameIdentity() {
		return playerIdentity != null && playerIdentity.length() > 0;
	}

	/**
	 * A null URL leaves any earlier icon object in place.
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		if (iconUrl != null) {
			this.icon = new WebImage(iconUrl);
		}
	}

	private void setLargeIconUrl(String largeIconUrl) {
		this.largeIconUrl = largeIconUrl;
		if (largeIconUrl != null) {
			this.largeIcon = new WebImage(largeIconUrl);
		}
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getLargeIconUrl() {
		return largeIconUrl;
	}

	@Override
	public SmartImage getIcon() {
		// setIconUrl already builds a web icon, so the installed bitmap is only consulted when no
		// URL has been set; the result is cached for later calls.
		if (icon == null) {
			Bitmap packageIcon = getIconBitmap();
			if (packageIcon != null) {
				icon = new BitmapImage(packageIcon);
			} else if (iconUrl != null) {
				icon = new WebImage(iconUrl);
			}
		}

		return icon;
	}

	public SmartImage getLargeIcon() {
		if (largeIcon == null) {
			Bitmap packageIcon = getIconBitmap();
			if (packageIcon != null) {
				largeIcon = new BitmapImage(packageIcon);
			} else if (largeIcon != null) {
				largeIcon = new WebImage(largeIconUrl);
			}
		}

		return largeIcon;
	}

	public SmartImage getSmallStreamIcon() {
		if (smallStreamIcon == null) {
			// Built once from iconUrl; a later setIconUrl does not refresh this cached image.
			smallStreamIcon = getSmallStreamIcon(iconUrl);
		}
		return smallStreamIcon;
	}

	/**
	 * Static so callers holding only a URL get the same filtered image.
	 */
	public static SmartImage getSmallStreamIcon(String url) {
		SmartImage icon = new WebImage(url);
		icon.addFilter(new Filters.GroupedStreamGameIconSmallFilter());
		return icon;
	}

	public SmartImage getLargeStreamIcon() {
		if (largeStreamIcon == null) {
			largeStreamIcon = getLargeStreamIcon(iconUrl);
		}
		return largeStreamIcon;
	}

	public static SmartImage getLargeStreamIcon(String url) {
		SmartImage icon = new WebImage(url);
		icon.addFilter(new Filters.GroupedStreamGameIconFilter());
		return icon;
	}

	public boolean isServerDataLoaded() {
		return serverDataLoaded;
	}

	public boolean isBossFirstFace() {
		return bossIsFirstFace;
	}

	public String getPrice() {
		// Strips every "US" from the stored price, e.g. "US$1.99" becomes "$1.99"; null stays
		// null.
		return price != null ? price.replace("US", "") : price;
	}

	public int getTotalPlayers() {
		return totalPlayers;
	}

	public int getTotalFriendsPlaying() {
		return totalFriendsPlaying;
	}

	public int getTotalCheckins() {
		return totalCheckins;
	}

	public int getTotalTips() {
		return totalTips;
	}

	public ArrayList<String> getPlayerFaceUrls() {
		return playerFaceUrls;
	}

	public int getMobileGameId() {
		return mobileGameId;
	}

	public User getBoss() {
		return boss;
	}

	public double getRating() {
		return rating;
	}

	public String getUri() {
		return "heyzap://game/" + getLogicalPackage();
	}

	public void openActivity(Context context) {
		Uri actionUri = Uri.parse(getUri());
		Intent intent = new Intent(Intent.ACTION_VIEW, actionUri);
		context.startActivity(intent);
	}

	public boolean getIsAvailableOnPlatform() {
		// True only when the game has a platform, the device platform string starts with it, and,
		// on an Amazon Fire device, the game is marked Fire-supported.
		return platform != null && Utils.getPlatform().startsWith(platform) && (!Utils.isAmazonFire() || isFireSupported);
	}

	public boolean getInMarket() {
		return inMarket;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every field written here must be read back in readFromParcel in the same position; adding,
	 * removing or reordering one side only shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		dest.writeString(packageName);
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(bannerUrl);
		dest.writeString(price);
		dest.writeInt(totalPlayers);
		dest.writeInt(totalCheckins);
		dest.writeInt(totalTips);
		dest.writeStringList(playerFaceUrls);
		dest.writeParcelable(boss, parcelableFlags);
		dest.writeString(logicalPackage);
		dest.writeInt(inMarket ? 1 : 0);
		dest.writeString(platform);
		dest.writeString(author);
		dest.writeParcelable(bestFriendPlaying, parcelableFlags);
		dest.writeInt(totalFriendsPlaying);
		dest.writeString(description);
		dest.writeString(shortDescription);
		dest.writeStringList(screenshots);
		// Each list is prefixed by its size so readFromParcel knows how many items to rebuild.
		dest.writeInt(similarGames.size());
		for (GameMini game : similarGames) {
			game.writeToParcel(dest, parcelableFlags);
		}
		dest.writeInt(players.size());
		for (UserMini player : players) {
			player.writeToParcel(dest, parcelableFlags);
		}
		dest.writeInt(bossIsFirstFace ? 1 : 0);
		dest.writeString(reasonMessage);
		dest.writeString(reasonType);
		dest.writeInt(likeCount);
		dest.writeInt(userLikes ? 1 : 0);
		dest.writeInt(serverDataLoaded ? 1 : 0);
		dest.writeInt(addable ? 1 : 0);
		dest.writeDouble(rating);
		dest.writeInt(isFireSupported ? 1 : 0);
		dest.writeInt(totalPlayerIdentities);
		dest.writeInt(hasUserIdentity ? 1 : 0);
		dest.writeString(playerIdentity);
		dest.writeInt(hasLeaderboards ? 1 : 0);
	}

	/**
	 * similarGames and players are appended to rather than cleared, so this relies on starting
	 * from the empty lists a fresh Game(Parcel) has.
	 */
	public void readFromParcel(Parcel in) {
		packageName = in.readString();
		name = in.readString();
		// Goes through setIconUrl so the web icon is rebuilt together with the URL.
		setIconUrl(in.readString());
		bannerUrl = in.readString();
		price = in.readString();
		totalPlayers = in.readInt();
		totalCheckins = in.readInt();
		totalTips = in.readInt();
		playerFaceUrls = in.createStringArrayList();
		boss = in.readParcelable(User.class.getClassLoader());
		logicalPackage = in.readString();
		inMarket = in.readInt() != 0;
		platform = in.readString();
		author = in.readString();
		bestFriendPlaying = (User) in.readParcelable(User.class.getClassLoader());
		totalFriendsPlaying = in.readInt();
		description = in.readString();
		shortDescription = in.readString();
		screenshots = in.createStringArrayList();

		int similarGameCount = in.readInt();
		for (int i = 0; i < similarGameCount; i++) {
			GameMini s = new GameMini(in);
			similarGames.add(s);
		}

		int playerCount = in.readInt();
		for (int i = 0; i < playerCount; i++) {
			UserMini p = new UserMini(in);
			players.add(p);
		}

		bossIsFirstFace = in.readInt() != 0;
		reasonMessage = in.readString();
		reasonType = in.readString();
		likeCount = in.readInt();
		userLikes = in.readInt() != 0;
		serverDataLoaded = in.readInt() != 0;
		addable = in.readInt() != 0;
		rating = in.readDouble();
		isFireSupported = in.readInt() != 0;
		totalPlayerIdentities = in.readInt();
		hasUserIdentity = in.readInt() != 0;
		playerIdentity = in.readString();
		hasLeaderboards = in.readInt() != 0;
	}

	/**
	 * The game is sent as a Parcelable extra, so the form receives a copy rebuilt through CREATOR.
	 */
	public void launchCheckinForm(Activity context, boolean fromSDK, boolean fromDetails) {
		Intent checkinIntent = new Intent(context, CheckinForm.class);
		checkinIntent.putExtra("game", this);
		checkinIntent.putExtra("fromSDK", fromSDK);
		checkinIntent.putExtra("fromDetails", fromDetails);
		context.startActivity(checkinIntent);
	}

	public String getAuthor() {
		return author;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getReasonType() {
		return reasonType;
	}

	public String getReasonMessage() {
		return reasonMessage;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setUserLikes(boolean doesLike) {
		this.userLikes = doesLike;
	}

	public boolean isUserLikes() {
		return userLikes;
	}

	public boolean isAddable() {
		return addable;
	}

	public void setIsAddable(boolean addable) {
		this.addable = addable;
	}

	public ArrayList<String> getReasonIcons() {
		return reasonIcons;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	public PackageInfo getPackageInfo() {
		int flags = 29023;
		// Stays null when the lookup throws, for example when the package is not installed.
		PackageInfo info = null;
		try {
			info = HeyzapApplication.getSafePackageManager().getPackageInfo(getPackageName(), flags);
		} catch ( Exception e ) {
			// package info unavailable; return null
		}
		return info;
	}

	public int getTotalPlayerIdentities() {
		return totalPlayerIdentities;
	}

	@Override
	public void launchDetails(Context context) {
		Intent intent = new Intent(context, GameDetails.class);
		intent.putExtra("game", this);
		context.startActivity(intent);
	}

	public void launchPlayWithFriends(Context context) {
		Intent intent = new Intent(context, PlayFriendsNetworkSelector.class);
		intent.putExtra("game", this);
		context.startActivity(intent);
	}

	public void launchLeaderboards(Context context) {
		Intent intent = new Intent(context, Leaderboards.class);
		intent.putExtra("game", this);
		context.startActivity(intent);
	}

	public int getRatingsCount() {
		return ratingsCount;
	}

	/**
	 * A null identity is ignored, leaving both the identity and the flag unchanged.
	 */
	public void setPlayerIdentity(String identity) {
		if (identity != null) {
			playerIdentity = identity;
			hasUserIdentity = true;
		}
	}

	public boolean isFree() {
		// Free when no price is known, it is empty, or it reads "Free" after getPrice strips "US".
		return getPrice() == null || getPrice().equals("") || getPrice().equals("Free");
	}

	public void launchWithPersistentOverlay(Context context, String username) {
		launchWithPersistentOverlay(context, username, null, null, null);
	}

	public void launchWithPersistentOverlay(Context context, String username, String gameIdentity, String displayName, SmartImage userThumbnail) {
		// The request parameters include the username to play with; the shorter overload passes
		// null for identity, display name and thumbnail.
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("play_with_username", username);
		requestParams.put("checkin-type", "pwf");
		HashMap<String, String> analyticsParams = new HashMap<String, String>();
		analyticsParams.put("checkin-type", "pwf");

		// The overlay is built with the application context rather than the caller's context.
		PersistentPlayOverlay dialog = new PersistentPlayOverlay(HeyzapApplication.getContext(), this, username, gameIdentity, displayName, userThumbnail);
		dialog.setAnalyticsParams(analyticsParams);
		dialog.setRequestParams(requestParams);

		// The overlay is registered with CheckinManager before launch starts the game.
		CheckinManager.launchingGame(getPackageName(), dialog, true);
		launch(context, true);
	}

	/**
	 * The reverse of initialize for the plain fields, under the same server keys.
	 */
	public String toJSON() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("package", packageName);
			jobj.put("name", name);
			jobj.put("logical_package", logicalPackage);
			jobj.put("thumbnail_url", iconUrl);
			jobj.put("banner_url", bannerUrl);
			jobj.put("price", price);
			jobj.put("author_name", author);
			jobj.put("platform", platform);
			jobj.put("in_market", inMarket);
			jobj.put("total_players", totalPlayers);
			jobj.put("total_checkins", totalCheckins);
			jobj.put("total_tips", totalTips);
			jobj.put("total_friends_playing", totalFriendsPlaying);
			jobj.put("like_count", likeCount);
			jobj.put("user_likes", userLikes);
			jobj.put("rating", rating);
			jobj.put("description", description);
			jobj.put("short_description", shortDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}

	public boolean hasLeaderboards() {
		return hasLeaderboards;
	}

	public boolean hasAchievements() {
		return hasAchievements;
	}
	
	public View.OnClickListener getDetailsListener() {
		// The view's context is resolved at click time, so the listener holds no context of its
		// own.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), GameDetails.class);
				intent.putExtra("game", Game.this);
				v.getContext().startActivity(intent);
			}
		};
	}
}
