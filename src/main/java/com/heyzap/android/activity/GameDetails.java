/*
 * Shows one game's profile screen: a header with banner, icon, rating stars, player count,
 * screenshot, similar-game and player grids and a post box, above a paged feed of the game's
 * grouped stream. onCreate resolves the game from a parcelled extra, a URI path segment or a
 * package-name extra. It then either builds the layout at once or first requests the game's data,
 * whose success handler rebuilds the layout through initLayout and fills the leaderboard and
 * achievement grids. All methods share the game field, and getGame swaps it for the ModelCache
 * instance under the same logical package, so each rebuild reads the latest cached data. Posts go
 * from the post box to UserTextEntryForm and return through onActivityResult to doGamePost, which
 * shows a spinner feedlette until ShareHandler reports back.
 */
package com.heyzap.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GroupedStreamFeedletteFactory;
import com.heyzap.android.feedlette.SpinnerFeedlette;
import com.heyzap.android.feedlette.ViewPool;
import com.heyzap.android.image.DynamicImage;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageTask;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.GameMini;
import com.heyzap.android.model.GroupableStreamItem;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.model.User;
import com.heyzap.android.model.UserMini;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.GameActionButton;
import com.heyzap.android.view.HeyzapButton;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.SmartImageGridView;
import com.heyzap.android.view.WebFeedView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameDetails extends HeyzapActivity {
	/**
	 * The game being shown. Most methods read it without a null check, so onCreate finishes the
	 * activity when no game can be resolved.
	 */
	private Game game = null;
	/**
	 * Endpoint names passed to HeyzapRestClient.get. The first returns the game data read by
	 * loadRemoteData, including leaderboard and achievements. The second records a visit, and its
	 * reply is ignored.
	 */
	private static final String ENDPOINT_DATA = "get_game_data";
	private static final String ENDPOINT_PING = "game_visit";

	/**
	 * Menu item ids that are also distinct bits, so getMenuOptions can add them into one mask and
	 * onPrepareOptionsMenu can test each with &. Adding 1, 2 and 4 gives 7.
	 */
	public final static int GD_MENU_REFRESH = 1;
	public final static int GD_MENU_REPORT_GAME = 2;
	public final static int GD_MENU_GAME_UNINSTALL = 4;
	public final static int GD_MENU_VIEW_IN_MARKET = 8;
	/**
	 * Read from the launching intent's extras and passed on to the action button. promoted also
	 * goes to the play-with-friends screen. Both stay false when there are no extras.
	 */
	private boolean promoted;
	private boolean discovered;

	/**
	 * Holds the ShareHandler of the latest post while its request runs; each new post replaces it.
	 */
	private ShareHandler shareHandler;

	/**
	 * Request code for UserTextEntryForm, used by the post box and by doGamePost's offline retry,
	 * and matched in onActivityResult.
	 */
	protected static final int FEED_POST = 61;

	/**
	 * Created once and added as the feed's header view; initLayout empties and refills it on each
	 * run.
	 */
	private LinearLayout headerContainerView = null;

	/**
	 * Null until initLayout first runs, which is why onResume and onRefresh check it.
	 */
	private WebFeedView feed = null;

	/**
	 * Button from the most recent header, kept so it can be stopped when makeHeader builds a new
	 * one.
	 */
	private GameActionButton actionButton;

	/**
	 * Holds every User and Game built from the precache response, so they stay reachable for as
	 * long as this activity is.
	 */
	private ArrayList<Object> strongRefs = new ArrayList<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_details);
		showHeaderBar();
		// Retrieve the Game object that was passed in if there is one
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			game = extras.getParcelable("game");
			promoted = extras.containsKey("promoted")
					&& extras.getBoolean("promoted");
			discovered = extras.getBoolean("discovered");
		}


		// Set when the game lacks server data. Layout then waits for loadRemoteData's success
		// handler, and a visit ping is sent instead.
		boolean delayLayout = false;
		

		// Branch 1: a fully loaded parcelled game is swapped for the cached instance if one
		// exists, and it is laid out at once.
		if (game != null && game.isServerDataLoaded()) {
			Game mcGame = ModelCache.getGame(game.getLogicalPackage());
			if (mcGame != null){
				game = mcGame;
			}
		} else if (getIntent().getData() != null && getIntent().getData().getPathSegments().size() > 0) {

			final String id = getIntent().getData().getPathSegments().get(0);
			Logger.log(getIntent().getData().getPathSegments(),
					getIntent().getData().getPathSegments().get(0));
			game = ModelCache.getGame(id);
			if (game == null) {
				delayLayout = true;
				// A numeric segment like 123 becomes a numeric game id. Any other segment makes
				// parseInt throw NumberFormatException, a RuntimeException, and the segment is
				// then used as a package name.
				try{
					game = new Game(Integer.parseInt(id));
				}catch (java.lang.RuntimeException e){
					//game package name
					game = new Game(id);
				}
				
				loadRemoteData(true);
			}
		} else if (getIntent().hasExtra("game_package")) {
			// Branch 3: only a package name was supplied, so the game must be fetched before
			// layout.
			final String gamePackage = getIntent().getStringExtra("game_package");
			game = new Game(gamePackage);
			loadRemoteData(true);
			delayLayout = true;
		} else if (game != null) {
			delayLayout = true;
			loadRemoteData(true);
		} else {
			// With no way to identify a game the screen closes, and the return keeps the code
			// below from touching a null game.
			finish();
			return;
		}
		
		// URI actions run after the game is resolved, since onNewUri may launch the game and
		// finish this screen.
		Uri uri = getIntent().getData();
		if(uri != null && game != null){
			onNewUri(uri);
		}

		if (!delayLayout) {
			initLayout();
		} else {
			pingRemote();
		}

		// A loaded game that advertises leaderboards or achievements is fetched again silently,
		// because those grids are filled only from the data endpoint's response.
		if (game != null && game.isServerDataLoaded()) {
			if(game.hasLeaderboards() || game.hasAchievements()){
				loadRemoteData(false);
			}
		}
	}
	
	@Override
	public void onNewIntent(Intent intent){
		// Replaces the stored intent so getIntent returns the new one. Only its URI action is
		// handled; the layout is not rebuilt.
		this.setIntent(intent);
		Uri uri = getIntent().getData();
		if(uri != null && game != null){
			onNewUri(uri);
		}
	}
	
	/**
	 * Launches the game only when the query contains both launch_if_available and other_user and
	 * the game is installed; every other case leaves the screen open. Both checks are substring
	 * matches on the raw query.
	 */
	private void onNewUri(Uri uri){
		String query = uri.getEncodedQuery();
		if (query != null && query.contains("launch_if_available")) {
			if (game != null && game.isInstalled()) {
				if(query.contains("other_user")){
					// Group 1 takes one or more characters up to the next '&' or the end of the
					// query, so "launch_if_available=1&other_user=bob" gives
					// "bob". An empty value fails the match and takes the plain launch. The query
					// is the encoded form, so the name is not percent-decoded.
					Pattern pattern = Pattern.compile("other_user=([^&]+)"); 
					Matcher m = pattern.matcher(query);
					if(m.find()){
						String otherUsername = m.group(1);
						game.launchWithPersistentOverlay(this, otherUsername);
						Analytics.event("pwf-overlay-shown-from-notification");
					} else {
						game.launch(this);
					}
					// Finishes after either launch, so backing out of the game does not return to
					// this page.
					finish();
					
				}
			}
		}
	}
	
	/**
	 * Re-reads the ModelCache entry under the current game's logical package and stores it in the
	 * field, so callers see updates made by Game.createOrUpdate. The game field must already be
	 * non-null. When the cache has no entry, the field is returned unchanged.
	 */
	private Game getGame(){
		Game mcGame = ModelCache.getGame(game.getLogicalPackage());
		if (mcGame != null){
			game = mcGame;
		}
		return game;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (feed != null) {
			feed.redrawFeedlettes();
		}
	}
	
	/**
	 * Builds the whole screen from the current game. loadRemoteData's success handler calls it
	 * again, so every step here runs on each rebuild, including the feed load.
	 */
	public void initLayout(){
		Game game = getGame();

		// Requests the similar games and players shown in the grids and stores the returned
		// models; see precacheObjects.
		precacheObjects();

		makeHeader();


		SmartImageView banner = (SmartImageView) findViewById(R.id.banner);
		banner.setImageUrl(game.getBannerUrl(), R.drawable.bg_profile_default,
				R.drawable.bg_profile_default, true);

		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("logical_game_context_package", game.getLogicalPackage());
		feed = (WebFeedView)findViewById(R.id.feed_view);
		feed.setFeedletteFactory(new GroupedStreamFeedletteFactory());
		feed.setEmptyLoadedText("Be the first to say something about "
				+ game.getName());
		feed.setEmptyFailedFeedlette(R.layout.failed_loading_state_2);
		feed.setStreamObjectName("stream");
		feed.setItemsPerPage(20);
		feed.setDoNotShowLoadMore(false);
		feed.setFocusable(false);
		feed.setCacheColorHint(0);
		feed.setUseCache(true);
		feed.setViewPool(new ViewPool());

		// The container is added to the list only on the first run, so rebuilds replace the
		// header's contents instead of adding another header view.
		if (headerContainerView == null) {
			headerContainerView = new LinearLayout(this);
			feed.addHeaderView(headerContainerView);
		}

		headerContainerView.removeAllViews();
		headerContainerView.addView(makeHeader());

		// Loads the game's grouped stream, filtered by the logical package in params, 20 items per
		// page.
		feed.load("/in_game_api/grouped_stream/game_v2", params);

	}

	/**
	 * Inflates a fresh header tree for the current game and returns it unattached; the caller adds
	 * it to headerContainerView.
	 */
	public View makeHeader() {
		final Game game = getGame();
		final float scale = getBaseContext().getResources()
				.getDisplayMetrics().density;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutID = R.layout.game_details_header;
		final LinearLayout layout = (LinearLayout) inflater.inflate(layoutID, null);

		// The spacer is hidden when there is no usable banner: a null URL, an empty one, or one
		// equal to the fixed address compared here.
		if (game.getBannerUrl() == null || game.getBannerUrl().equals("")
				|| game.getBannerUrl().equals("http://www.heyzap.com")) {
			layout.findViewById(R.id.spacer).setVisibility(View.GONE);
		}

		HeyzapTextView name = (HeyzapTextView) layout.findViewById(R.id.name);
		name.setText(game.getName());

		SmartImage icon = game.getIcon();
		SmartImageView iconView = (SmartImageView) layout
				.findViewById(R.id.icon);
		iconView.setImage(icon, R.drawable.game_loading,
				R.drawable.game_loading);
		// makeHeader can run several times, so the previous button is stopped before the field
		// points at the new one.
		if (actionButton != null) {
			actionButton.onStop();
		}
		actionButton = (GameActionButton) layout
				.findViewById(R.id.game_action_button);
		actionButton.setGame(game);
		actionButton.setPromoted(promoted);
		actionButton.setDiscovered(discovered);

		HeyzapButton playWithFriendsButton = (HeyzapButton) layout
				.findViewById(R.id.add_players_button);

		// Play with friends is offered only for games that are in the market and available on this
		// platform; otherwise the button is removed.
		if (game.getInMarket() && game.getIsAvailableOnPlatform()) {
			playWithFriendsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Analytics.event("game-page-play-friends-button-click");

					Intent i = new Intent(GameDetails.this,
							PlayFriendsNetworkSelector.class);
					// Reads the field at click time, so the intent uses whatever game getGame last
					// stored.
					i.setData(Uri.parse(GameDetails.this.game.getUri()));
					i.putExtra("promoted", promoted);

					startActivity(i);
				}

			});
		} else {
			playWithFriendsButton.setVisibility(View.GONE);
		}

		// Adding .49 before truncating rounds up only from .51. So 3.5 gives 3 and 3.51 gives 4,
		// and any rating below .51 gives 0, which hides the stars.
		int rating = (int) (game.getRating() + .49);

		if (rating >= 1) {
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.stars);
			ll.removeAllViews();

			// Each star is 15 dp square, converted to pixels with the display density.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (15 * scale), (int) (15 * scale));

			if (rating > 0) {
				for (int i = 0; i < rating; ++i) {
					ImageView image = new ImageView(this);
					image.setImageResource(R.drawable.img_star_full);
					ll.addView(image, params);
				}
			}

			// Pads with empty stars up to five, so a rating of 3 shows three full and two empty
			// stars.
			if (5 - rating > 0) {
				for (int i = 0; i < 5 - rating; ++i) {
					ImageView image = new ImageView(this);
					image.setImageResource(R.drawable.img_star_empty);
					ll.addView(image, params);
				}
			}
		} else {
			layout.findViewById(R.id.stars_container).setVisibility(View.GONE);
		}

		// The count uses the default locale's grouping, for example 12345 as 12,345 in English.
		// With zero players the header keeps its layout text.
		if (game.getTotalPlayers() > 0) {
			HeyzapTextView playersHeader = (HeyzapTextView) layout.findViewById(R.id.players_header);
			playersHeader.setText(String.format("%s Players",
					NumberFormat.getInstance().format(game.getTotalPlayers())));
		}

		setupGrids(layout);

		setupStatusBar(layout);

		return layout;
	}

	/**
	 * Fills the three grids in the given header from the current game; each tile's click listener
	 * captures its own item.
	 */
	public void setupGrids(LinearLayout layout) {
		final Game game = getGame();

		// Setup screenshots grid
		SmartImageGridView screenshotGrid = (SmartImageGridView) layout
				.findViewById(R.id.screenshots_grid);

		screenshotGrid.setPlaceholderResource(R.drawable.icon_default_ss);
		for (int i = 0; i < game.getScreenshotImageIds().size(); ++i) {
			String imageId = game.getScreenshotImageIds().get(i);
			SmartImage image = new DynamicImage(
					imageId, "mini");

			// Copied to a final local so each listener keeps its own index: the third tile opens
			// the gallery at index 2.
			final int finalPosition = i;
			screenshotGrid.add(image, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onScreenshotsClick(finalPosition);
				}

			});
		}

		// Setup similar games grid
		SmartImageGridView gamesGrid = (SmartImageGridView) layout
				.findViewById(R.id.games_grid);

		gamesGrid.setPlaceholderResource(R.drawable.icon_default_game);
		for (int i = 0; i < game.getSimilarGames().size(); ++i) {
			final GameMini similarGame = game.getSimilarGames().get(i);
			SmartImage image = new WebImage(similarGame.getImageUrl());
			gamesGrid.add(image, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Analytics.event("game-page-similar-games-picture-click");
					final Uri actionUri = Uri.parse("heyzap://game/"
							+ similarGame.getLogicalPackage());
					Intent intent = new Intent("android.intent.action.VIEW",
							actionUri);
					startActivity(intent);
				}

			});
		}

		// Setup players grid
		SmartImageGridView playersGrid = (SmartImageGridView) layout
				.findViewById(R.id.players_grid);
		playersGrid.setPlaceholderResource(R.drawable.icon_default_people);
		for (int i = 0; i < game.getPlayers().size(); ++i) {
			final UserMini player = game.getPlayers().get(i);
			SmartImage image = new WebImage(player.getImageUrl());

			playersGrid.add(image, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Analytics.event("game-page-player-face-click");
					final Uri actionUri = Uri.parse("heyzap://user/"
							+ player.getUsername());
					Intent intent = new Intent("android.intent.action.VIEW",
							actionUri);
					startActivity(intent);
				}

			});
		}
	}

	/**
	 * Shows the post box only to registered users. For them it loads their avatar and wires the
	 * click that opens UserTextEntryForm.
	 */
	public void setupStatusBar(LinearLayout layout) {
		final Game game = getGame();

		View profilePostBox = layout.findViewById(R.id.status_update_bar);
		if (!CurrentUser.isRegistered()) {
			profilePostBox.setVisibility(View.GONE);
		} else {
			profilePostBox.setVisibility(View.VISIBLE);

			final String text = "Start a discussion on " + game.getName()
					+ "...";
			final TextView textView = (TextView) profilePostBox
					.findViewById(R.id.status_update_text_box);
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setText(text);
			if (CurrentUser.isRegistered()) {
				SmartImage currentUserImage = CurrentUser.get().getIcon();

				// The avatar is resized to 30 by 30 and given a corner radius of 3, all scaled by
				// Utils.getScaledSize. It then loads on SmartImageView's shared thread pool.
				int width = Utils.getScaledSize(30);
				int height = Utils.getScaledSize(30);

				currentUserImage.addFilter(new Filters.Resize(width, height));
				currentUserImage.addFilter(new Filters.RoundedCorners(Utils
						.getScaledSize(3)));

				SmartImageTask imageTask = new SmartImageTask(
						getBaseContext(), currentUserImage);

				imageTask
						.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
							// When the bitmap arrives it becomes the text box's left drawable,
							// with 5 scaled units of padding.
							@Override
							public void onComplete(Bitmap bitmap, boolean fromCache) {
								Drawable d = new BitmapDrawable(
										getBaseContext().getResources(),
										bitmap);
								textView.setCompoundDrawablePadding(Utils
										.getScaledSize(5));
								textView.setCompoundDrawablesWithIntrinsicBounds(
										d, null, null, null);
							}
						});
				SmartImageView.threadPool.execute(imageTask);
			}

			profilePostBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(GameDetails.this,
							UserTextEntryForm.class);
					// The prompt text becomes the form's placeholder, and the result comes back to
					// onActivityResult under FEED_POST.
					i.putExtra("placeholder", text);
					i.putExtra("showSocial", true);
					Analytics.event("game-page-discussion-begin");
					startActivityForResult(i, FEED_POST);

				}
			});
		}
	}

	/**
	 * Only FEED_POST results are acted on; other request codes go just to the superclass.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FEED_POST:
			switch (resultCode) {
			// TEXT_ENTRY_DONE is the code for a submitted post. An empty "text" is ignored, and any other
			// result does nothing.
			case (UserTextEntryForm.TEXT_ENTRY_DONE): {
				String text = data.getExtras().getString("text");
				boolean postFacebook = data.getExtras().getBoolean("facebook",
						false);
				boolean postTwitter = data.getExtras()
						.getBoolean("twitter", false);

				if (text.length() > 0) {
					doGamePost(text, postFacebook, postTwitter);
				}
			}
				break;
			case RESULT_CANCELED:
			default: {
			}
			}
		}
	}

	/**
	 * Fetches the game's full data. When showLoadingSpinner is true the handler shows a loading
	 * message, which onCreate uses when nothing is on screen yet. The game is identified by
	 * package name when known, otherwise by logical mobile game id.
	 */
	public void loadRemoteData(final boolean showLoadingSpinner) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		if (game.getPackageName() != null)
			params.put("for_game_package", game.getPackageName());
		else
			params.put("logical_for_game_package",
					String.valueOf(game.getLogicalMobileGameId()));

		HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
			@Override
			public void onCacheSuccess(JSONObject response) {
				Logger.log("cache success");
				onSuccess(response);
			}
			@Override
			public void onSuccess(JSONObject jobj) {
				Logger.log("success");
				try {
					// Only a status of 200 with a game object replaces the game and rebuilds the
					// layout. The leaderboard and achievement reads below run regardless; if game
					// is missing, getJSONObject throws and the catch ends processing.
					if (jobj.has("status") && jobj.getInt("status") == 200) {
						if (jobj.has("game")) {
							game = Game.createOrUpdate(jobj
									.getJSONObject("game"));
							initLayout();
						}
					}
					// These run after initLayout, so findViewById finds the grids of the header
					// just built. initLayout empties the old header first, so only one copy
					// exists.
					if (jobj.getJSONObject("game").has("leaderboard")) {

						final JSONObject leaderboardData = jobj.getJSONObject(
								"game").getJSONObject("leaderboard");
						showLeaderboard(leaderboardData);
					}

					if (jobj.getJSONObject("game").has("achievements")) {
						showAchievements(jobj.getJSONObject("game")
								.getJSONArray("achievements"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		if (showLoadingSpinner) {
			responseHandler.setLoadingText(GameDetails.this, "Loading...");
		}
		HeyzapRestClient.get(this, GameDetails.ENDPOINT_DATA, params,
				responseHandler);
	}
	
	/**
	 * Adds one tile per achievement and reveals the container only when the array is non-empty; an
	 * empty array leaves the container as the layout set it.
	 */
	private void showAchievements(JSONArray achievements){
		final SmartImageGridView achievementsGrid = (SmartImageGridView) findViewById(R.id.achievements_grid);
		achievementsGrid
				.setPlaceholderResource(R.drawable.icon_default_badge);

		try {
			for (int i = 0; i < achievements.length(); ++i) {
				final JSONObject achievement = achievements.getJSONObject(i);

				SmartImage image = null;
				// Without image_url the image stays null, and the badge placeholder is shown.
				if (achievement.has("image_url")) {
					image = new WebImage(achievement.getString("image_url"));
				}

				SmartImageView imageView = new SmartImageView(GameDetails.this);
				imageView.setShowOverlayOnClick(true);
				imageView
						.setImage(image, R.drawable.icon_default_badge);

				FrameLayout wrapper = new FrameLayout(GameDetails.this);
				wrapper.addView(imageView);

				// Every tile opens the same achievements list for the game, not a single
				// achievement.
				achievementsGrid.add(wrapper, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Analytics
								.event("game-page-achievement-click");
						Intent achievementsIntent = new Intent(
								GameDetails.this, AchievementsFeed.class);
						achievementsIntent.putExtra("game", game);
						startActivity(achievementsIntent);
					}

				});
			}

			if (achievements.length() > 0) {
				RelativeLayout achievementsGridContainer = (RelativeLayout) findViewById(R.id.achievements_container);
				achievementsGridContainer.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the leaderboard grid from leaderboard_mini, then sets the section header from cta and
	 * makes a tap on it open the leaderboard's uri. A missing leaderboard_mini exits before the
	 * header is touched.
	 */
	private void showLeaderboard(final JSONObject leaderboardData){
		final SmartImageGridView leaderboardsGrid = (SmartImageGridView) findViewById(R.id.leaderboards_grid);
				leaderboardsGrid
						.setPlaceholderResource(R.drawable.icon_default_people);

		try {
			final JSONArray leaderboard = leaderboardData
					.getJSONArray("leaderboard_mini");

			for (int i = 0; i < leaderboard.length(); ++i) {
				final JSONObject player = leaderboard.getJSONObject(i);

				// optString yields an empty label when rank is absent. A missing picture, by
				// contrast, makes getString throw, which skips the remaining entries and the
				// header setup.
				final String rank = player.optString("rank");
				SmartImage image = new WebImage(player
						.getString("picture"));

				SmartImageView imageView = new SmartImageView(GameDetails.this);
				imageView.setShowOverlayOnClick(true);
				imageView.setImage(image);

				FrameLayout wrapper = new FrameLayout(GameDetails.this);
				wrapper.addView(imageView);

				// Add the rank text
				TextView label = new TextView(
						GameDetails.this);
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				label.setTypeface(null, Typeface.BOLD);
				label.setText(rank);
				label.setShadowLayer(0.01f, 0, 1, Color.WHITE);
				label.setBackgroundResource(R.drawable.leaderboard_rank_bubble);
				label.setPadding(Utils.getScaledSize(4),
						Utils.getScaledSize(0), Utils.getScaledSize(4),
						Utils.getScaledSize(0));
				// The rank bubble sits in the bottom right corner, over the avatar in the same
				// FrameLayout.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.RIGHT);
				wrapper.addView(label, params);

				leaderboardsGrid.add(wrapper, new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Analytics.event("game-page-leaderboard-face-click");
						try {
							// username is read only at click time; if it is absent the exception
							// is logged and nothing opens.
							final Uri actionUri = Uri.parse("heyzap://user/"
									+ player.getString("username"));
							Intent intent = new Intent(
									"android.intent.action.VIEW", actionUri);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
			}

			if (leaderboard.length() > 0) {
				RelativeLayout leaderboardsGridContainer = (RelativeLayout) findViewById(R.id.leaderboards_container);
				leaderboardsGridContainer.setVisibility(View.VISIBLE);
			}

			// uri is likewise read only when the header is tapped.
			View.OnClickListener launchLeaderboards = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent(
								"android.intent.action.VIEW", Uri
										.parse(leaderboardData
												.getString("uri")));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			};

			HeyzapTextView leaderboardsHeader = (HeyzapTextView) findViewById(R.id.leaderboards_header);
			leaderboardsHeader.setText(leaderboardData
					.getString("cta"));
			leaderboardsHeader.setOnClickListener(launchLeaderboards);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Records a visit for the game, and the empty handler ignores the reply. onCreate calls this
	 * only when layout is delayed.
	 */
	public void pingRemote() {
		HeyzapRequestParams params = new HeyzapRequestParams();
		if (game.getPackageName() != null)
			params.put("for_game_package", game.getPackageName());
		else
			params.put("logical_for_game_package",
					String.valueOf(game.getLogicalMobileGameId()));

		HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {

			}
		};

		HeyzapRestClient.get(this, GameDetails.ENDPOINT_PING, params,
				responseHandler);
	}

	/**
	 * Inserts a spinner at the top of the feed and returns it so the caller can remove it later.
	 * If the feed was in its empty state, clear drops that content first. The feed must exist, so
	 * initLayout has to have run.
	 */
	public Feedlette addEmptySpinnerToFeed() {
		if (feed.isEmpty()) {
			feed.clear();
		}

		Feedlette feedlette = new SpinnerFeedlette();
		feed.insert(feedlette, 0);
		feed.setEmpty(false);
		feed.refresh();
		return feedlette;
	}

	/**
	 * Turns one stream JSON object into a feedlette and puts it at the top, handling the empty
	 * state the same way as addEmptySpinnerToFeed. Parse failures are logged and leave the feed
	 * unchanged.
	 */
	public void addStreamItemToFeed(JSONObject obj) {
		try {
			Feedlette feedlette = GroupedStreamFeedletteFactory
					.getFeedletteEasily(
							GroupableStreamItem.createOrUpdate(null, obj),
							null);

			if (feed.isEmpty()) {
				feed.clear();
			}
			feed.insert(feedlette, 0);
			feed.setEmpty(false);
			feed.refresh();
		} catch (ActorObject.ActorObjectException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void removeFeedletteFromFeed(Feedlette feedlette) {
		feed.remove(feedlette);
		feed.refresh();
	}

	/**
	 * Sends a post about the game, optionally shared to Facebook and Twitter. When offline it
	 * shows a toast and reopens the entry form with the text filled in, so a resubmit returns here
	 * through onActivityResult.
	 */
	public void doGamePost(final String text, final boolean postFacebook,
			final boolean postTwitter) {
		if (!Utils.isNetworkAvailable()) {
			Toast
					.makeText(HeyzapApplication.getContext(),
							"You need to be connected to the internet.",
							Toast.LENGTH_SHORT).show();
			Intent i = new Intent(GameDetails.this, UserTextEntryForm.class);
			i.putExtra("showSocial", true);
			i.putExtra("text", text);
			startActivityForResult(i, FEED_POST);
		} else {
			// onActivityResult already drops empty text, so only other callers reach this branch.
			if (text.length() == 0) {
				Toast.makeText(GameDetails.this, "You forgot to fill in a message",
						Toast.LENGTH_LONG).show();
			} else {
				final Feedlette feedlette = addEmptySpinnerToFeed();
				
				// eventType also names the request parameter: "tip" gives the key tip_text.
				final String eventType = "tip";
				ShareHandler.ParamSetter setter = new ShareHandler.ParamSetter() {
					
					@Override
					public void setParams(HeyzapRequestParams params){
						params.put(String.format("%s_text", eventType), text);
						if (postFacebook) {
							params.put("share_facebook", "1");
						}
						if (postTwitter) {
							params.put("share_twitter", "1");
						}
					}
				};

				// submit sends the request; onComplete or onFailure then removes the spinner.
				shareHandler = new ShareHandler(GameDetails.this, game, setter, null, null, null,
						eventType, null, null) {
					@Override
					public void onComplete(JSONObject jobj) {

						try {
							GameDetails.this.removeFeedletteFromFeed(feedlette);
							// The spinner is removed before parsing, so it is gone even when
							// reading the first stream item throws. An empty array or a bad item
							// is logged, and no new row appears.
							JSONArray stream = jobj.getJSONArray("stream");
							if (stream != null) {
								JSONObject streamItem = stream.getJSONObject(0);;
								GameDetails.this
										.addStreamItemToFeed(streamItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}catch (Exception e){
							// don't crash on bad stream item;
							e.printStackTrace();
						}
						// The share choices are recorded only after a successful post.
						HashMap<String, String> props = new HashMap<String, String>();
						props.put("facebook_share", String.valueOf(postFacebook));
						props.put("twitter_share", String.valueOf(postTwitter));
						Analytics.event("game-page-discussion-success", props);
					}

					@Override
					public void onFailure(JSONObject obj) {
						GameDetails.this.removeFeedletteFromFeed(feedlette);
						Toast
								.makeText(GameDetails.this,
										"Could not add post", Toast.LENGTH_LONG)
								.show();
					}
				};
				shareHandler.submit();
			}
		}

	}

	/**
	 * Refresh and report are always set (1 + 2 = 3), and uninstall adds 4 for installed games,
	 * giving 7.
	 */
	public int getMenuOptions() {
		int options = (GD_MENU_REPORT_GAME + GD_MENU_REFRESH);

		if(game.isInstalled())
			options = options + GD_MENU_GAME_UNINSTALL;

		return options;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Android calls onPrepareOptionsMenu each time the menu is shown, so clearing first keeps
		// items from repeating.
		menu.clear();
		int options = getMenuOptions();
		if ((options & GD_MENU_REFRESH) > 0) {
			// The third argument of menu.add is the display order, so the items appear as refresh,
			// report, uninstall, market regardless of the order they are added.
			menu.add(0, GD_MENU_REFRESH, 1, "Refresh").setIcon(
					R.drawable.ic_menu_refresh);
		}

		if ((options & GD_MENU_GAME_UNINSTALL) > 0) {
			menu.add(0, GD_MENU_GAME_UNINSTALL, 4, "Uninstall Game").setIcon(
					android.R.drawable.ic_menu_revert);
		}

		if ((options & GD_MENU_REPORT_GAME) > 0) {
			menu.add(0, GD_MENU_REPORT_GAME, 2, "Report Game").setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		}

		// View in Market is decided from the game directly, not from the mask.
		if (game != null && game.isInstalled()) {
			menu.add(0, GD_MENU_VIEW_IN_MARKET, 8, "View in Market")
					.setIcon(android.R.drawable.ic_menu_info_details);
		}

		return super.basePrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case GD_MENU_REFRESH:
			this.refresh();
			return true;
		case GD_MENU_REPORT_GAME:
			this.onGameReport();
			return true;
		case GD_MENU_GAME_UNINSTALL:
			this.onGameUninstall();
			return true;
		case GD_MENU_VIEW_IN_MARKET:
			if (game != null) {
				game.launchMarketPage(this);
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Requests the similar games and players in one call and stores each returned model through
	 * createOrUpdate. Lists are joined with a trailing comma: players p1 and p2 give "p1,p2,", and
	 * no players gives an empty string.
	 */
	public void precacheObjects() {
		Game game = getGame();
		if (game != null) {
			String gameIds = "";
			for (GameMini gameMini : game.getSimilarGames()) {
				gameIds += gameMini.getLogicalPackage() + ",";
			}
			String usernames = "";
			for (UserMini miniUser : game.getPlayers()) {
				usernames += miniUser.getUsername() + ",";
			}

			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("usernames", usernames);
			params.put("game_ids", gameIds);
			params.put("cached_output", "1");
			HeyzapRestClient.get(this,
					"/in_game_api/v1_mobile/get_games_and_users", params,
					new HeyzapResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								Logger.log(response);
								// The cache object is required; without it the outer catch logs
								// and nothing is stored. Each user and game key is parsed
								// separately, so one bad entry skips only itself.
								JSONObject objects = response
										.getJSONObject("cache");
								if (objects.has("users")) {
									try {
										JSONObject jsonUsers = objects
												.getJSONObject("users");
										Iterator<String> keys = jsonUsers
												.keys();
										while (keys.hasNext()) {
											String key = keys.next();
											try {
												User tempUser = User
														.createOrUpdate(jsonUsers
																.getJSONObject(key));
												strongRefs.add(tempUser);
											} catch (JSONException ex) {
												ex.printStackTrace();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if (objects.has("games")) {
									try {
										JSONObject jsonGames = objects
												.getJSONObject("games");
										Iterator<String> keys = jsonGames
												.keys();
										while (keys.hasNext()) {
											String key = keys.next();
											try {
												Game tempGame = Game
														.createOrUpdate(jsonGames
																.getJSONObject(key));
												strongRefs.add(tempGame);
											} catch (JSONException ex) {
												ex.printStackTrace();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	public void onGameReport(){
		new ReportDialog(this, game).show();
	}

	@Override
	public void onGameUninstall() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("package_name", game.getPackageName());
		Analytics.event("game-uninstall", params);
		Intent intent = new Intent("android.intent.action.DELETE");
		intent.setData(Uri.parse("package:" + game.getPackageName()));
		startActivity(intent);
	}

	/**
	 * Addable games go to the play-with-friends network picker with the promoted flag; others open
	 * the full players list.
	 */
	public void onPlayersClick(View arg0) {
		if (game.isAddable()) {
			Analytics.event("game-page-all-players-to-pwf-click");
			Intent i = new Intent(GameDetails.this,
					PlayFriendsNetworkSelector.class);
			i.setData(Uri.parse(game.getUri()));
			i.putExtra("promoted", promoted);
			startActivity(i);
		} else {
			Analytics.event("game-page-all-players-click");
			Intent playersIntent = new Intent(GameDetails.this,
					Players.class);
			playersIntent.putExtra("game", game);
			startActivity(playersIntent);
		}
	}

	/**
	 * Passes the game and a params bundle with game_context_package, which scopes the achievements
	 * list to this game.
	 */
	public void onAchievementsClick(View arg0) {
		Analytics.event("game-page-all-achievements-click");
		Intent achievementsIntent = new Intent(GameDetails.this,
				AchievementsFeed.class);
		achievementsIntent.putExtra("game", game);
		Bundle params = new Bundle();
		params.putString("game_context_package", game.getPackageName());
		achievementsIntent.putExtra("params", params);
		startActivity(achievementsIntent);
	}

	/**
	 * Opens a generic GameFeed configured through extras: endpoint get_similar_games, stream key
	 * games, and title and empty text built from the game's name.
	 */
	public void onSimilarGamesClick(View arg0) {
		Analytics.event("game-page-all-similar-games-click");
		Intent i = new Intent(GameDetails.this, GameFeed.class);
		i.putExtra("sourceUrl", "get_similar_games");
		i.putExtra("streamObjectName", "games");
		Bundle params = new Bundle();
		params.putString("game_context_package", game.getPackageName());
		i.putExtra("params", params);
		i.putExtra("title", "Similar games to " + game.getName());
		i.putExtra("emptyStateText", game.getName() + " has no similar games. It is a unique snowflake.");
		startActivity(i);
	}

	/**
	 * Starts the gallery at its default position.
	 */
	public void onScreenshotsClick(View v) {
		onScreenshotsClick(0);
	}

	/**
	 * image_index is added only for positions from 1 up to the screenshot count minus one.
	 * Position 0, or an index out of range, leaves the gallery at its default start.
	 */
	public void onScreenshotsClick(int position) {
		Analytics.event("game-page-all-screenshot-click");
		Intent i = new Intent(GameDetails.this, SimpleGallery.class);
		Bundle extras = new Bundle();
		extras.putString("type", "large");
		extras.putString("analytics_tag", "screenshot");
		extras.putStringArrayList("image_ids", getGame()
				.getScreenshotImageIds());
		if ((position > 0) && (position < getGame().getScreenshots().size())) {
			extras.putInt("image_index", position);
		}
		i.putExtras(extras);
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		if (feed != null) {
			feed.clearAndReload();
		}
	}
}
