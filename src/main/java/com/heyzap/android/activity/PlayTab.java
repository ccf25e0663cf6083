/*
 * Shows the games screen as three horizontal rows: the user's own games, read on a background task
 * from Game.getGamesForPlayTab, and a friends row and a leaderboard row, each fetched from a REST
 * endpoint. onResume rebuilds the parent's action bar, registers a receiver for the
 * GAMES_LIST_UPDATED broadcast and reloads through loadGames unless shouldRefreshOnResume was
 * cleared; onPause unregisters the receiver. Tapping a cell turns the tap position into an index
 * in that row's list and opens a GamePopoverView over it, and a long press on an own game launches
 * it. GameAdapter lays games out column by column, one or two per column. Static fields carry
 * state across instances: the cached screen width, the refresh flags and the one-shot source.
 */
package com.heyzap.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.R;
import com.heyzap.android.adapter.PlayTabGameAdapter;
import com.heyzap.android.dialog.PlayTabSpotlightDialog;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.PackageImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.GamePopoverView;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayTab extends TabChildActivity {

	/**
	 * When non-null at login completion, onLoginComplete launches this package and then clears it.
	 */
	private static com.heyzap.android.model.Package prepareToLaunchGame;
	/**
	 * Read once per onResume as the analytics "source" and reset to null, so a value covers a
	 * single resume; "user_registration" also arms the spotlight.
	 */
	public static String source = null;
	private ArrayList<Game> myGames = new ArrayList<Game>();
	/**
	 * Raised by the background load when no games came back and installed games are not yet
	 * populated; the broadcast receiver reloads only while it is true and clears it first, so each
	 * raise gives at most one retry.
	 */
	private static boolean shouldUpdateGameList = false;

	private ArrayList<Game> friendGames = new ArrayList<Game>();
	private ArrayList<Game> leaderboardGames = new ArrayList<Game>();

	private final static int ADD_FRIENDS_LOGIN = 41;
	
	/**
	 * Width in dp, cached statically after the first onCreate; 0 means not yet measured.
	 */
	private static int screenDp = 0;
	/**
	 * Cleared when a popover action or a long-press launch leaves the screen, so coming back skips
	 * one reload; onResume sets it back to true at its end.
	 */
	private static Boolean shouldRefreshOnResume = true;
	public static int AmazonPlayTabWidth = 120;
	/**
	 * Below 620 dp the own-games row is 134 dp tall and one game high; at 620 dp or more it holds
	 * two games per column. Below 400 dp the friends row is hidden and never requested.
	 */
	private final static int ONE_ROW_DP_SIZE = 134;
	private final static int SCREEN_DP_TO_DO_ONE_ROW = 620;
	private final static int SCREEN_DP_TO_HIDE_PWF = 400;

	
	private PlayTabGameAdapter adapter;
	private GridView gamesGrid;
	private HeyzapEditText searchView;

	@Override
	public int getMenuOptions() {
		// Adds exactly one of the two notification toggles, the opposite of the stored state; with
		// no stored value the default true offers "disable".
		int options = super.getMenuOptions();
		SharedPreferences prefs = PrefsUtils.getPrefs();
		if (prefs.getBoolean("play_notification_enabled", true)) {
			options |= MENU_DISABLE_PLAY_NOTIF;
		} else {
			options |= MENU_ENABLE_PLAY_NOTIF;
		}
		return options;
	}

	@Override
	public void onDisablePlayNotification() {
		Analytics.eventWithUserState("play-notification-disable");

		// The preference is written off the UI thread, and HeyzapService is told only afterwards,
		// back on the UI thread; commit() is synchronous, so the service always sees the new
		// value.
		HeyzapApplication.postAsync(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PrefsUtils.getPrefs();
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("play_notification_enabled", false);
				e.commit();
				
				runOnUiThread(new Runnable() {
					public void run() {
						HeyzapService.onPlayNotification(PlayTab.this);
					}
				});
			}
		});
	}

	@Override
	public void onEnablePlayNotification() {
		Analytics.eventWithUserState("play-notification-enable");

		// Same sequence as onDisablePlayNotification, storing true instead.
		HeyzapApplication.postAsync(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PrefsUtils.getPrefs();
				
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("play_notification_enabled", true);
				e.commit();
				
				runOnUiThread(new Runnable() {
					public void run() {
						HeyzapService.onPlayNotification(PlayTab.this);
					}
				});
			}
		});
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		// A search intent is passed on to GameSearch with all its extras, and this activity
		// finishes without inflating its layout.
		if (android.content.Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent i = new Intent(this, GameSearch.class);
			i.setAction(android.content.Intent.ACTION_SEARCH);
			i.putExtras(intent);
			this.startActivity(i);
			finish();
		} else {
			setContentView(R.layout.play_tab);	
			// screenDp is static, so the measurement is taken once and reused by later instances.
			if (screenDp <= 0) screenDp = Utils.getScreenDp();

			// Narrow screens get a one-row-high container; populateGames chooses its row count
			// with the same threshold, so the two must change together.
			if (screenDp < SCREEN_DP_TO_DO_ONE_ROW) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.my_games_container).getLayoutParams();
				lp.height = Utils.getScaledSize(ONE_ROW_DP_SIZE);
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar belongs to the parent activity, so it is found through getParent();
		// clearing it first keeps buttons from other tabs from piling up.
		ActionBarView actionBar = ((ActionBarView) getParent().findViewById(R.id.action_bar));
		actionBar.clearActionButtons();
		actionBar.addMenuButton(this);
		actionBar.addNotificationsButton();
		actionBar.addSearchButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		IntentFilter iff = new IntentFilter();
		iff.addAction("com.heyzap.android.intent.GAMES_LIST_UPDATED");
		// Registered on every resume and paired with the unregister in onPause.
		this.registerReceiver(broadcastReceiver, iff);

		// Reloads on the first resume, while the list view fields are still null, or when the
		// refresh flag is set; the load callbacks use the view fields filled in here.
		if (shouldRefreshOnResume || myGamesListView == null) {
			myGamesListView = (HorizontalListView) findViewById(R.id.my_games);
			friendGamesListView = (HorizontalListView) findViewById(R.id.friend_games);
			leaderboardGamesListView = (HorizontalListView) findViewById(R.id.leaderboard_games);

			loadGames();
		}
		Bundle extras = this.getIntent().getExtras();
		
		// Defaults to "Nominal" when no source was set before this resume.
		String from = "Nominal";
		if(source != null) {
			from = source;
			source = null;
		}
		
		// Arms the spotlight only once per instance; populateGames shows it after the own-games
		// row is measured.
		if (from != null && !showedSpotlight && from.equals("user_registration")) {
			showSpotlight = true;
		}
		
		HashMap <String, String> properties = new HashMap <String, String> ();
		properties.put("source", from);
		Analytics.eventWithUserState("play-tab", properties);
		
		
		// Result and errors are ignored: the success handler is empty and error notification is
		// off.
		HeyzapRestClient.get(null, "play_tab_analytics", null, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
			}
		}.setNotifyOnError(false));

		// Reset at the end so a false set during the last visit skips only this one reload.
		shouldRefreshOnResume = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		loadGames();
	}
	
	@Override
	public void onLoginComplete(int type, int code) {
		// type and code are not checked; any completed login launches the pending package once.
		if (prepareToLaunchGame != null) {
			Analytics.event("playtab-login-success");
			prepareToLaunchGame.launch(this, true);
			prepareToLaunchGame = null;
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			// Loads only while a retry is pending, so repeated broadcasts cause at most one reload
			// per raise of the flag.
			if (shouldUpdateGameList) {
				shouldUpdateGameList = false;
				loadGames();
			}
		}
	};

	public static void setShouldRefreshOnResume(boolean shouldRefresh) {
		shouldRefreshOnResume = shouldRefresh;
	}
	
	public void loadLeaderboardGames() {
		HeyzapRequestParams requestParams = new HeyzapRequestParams();
		requestParams.put("order", "play_tab");
		Logger.log("Immad loading leaderboard games");
		// The spinner is hidden again on every path of the handler: on success, after a parse
		// error, and on failure.
		findViewById(R.id.leaderboard_games_loading).setVisibility(View.VISIBLE);
		HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
			@Override 
			public void onCacheSuccess(JSONObject jobj) {
				Logger.log("cache success");	
			}
			
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					// Only a status-200 response that has a "games" key rebuilds the row; any
					// other response just hides the spinner further down.
					if (jobj.has("status") && jobj.getInt("status") == 200 && jobj.has("games")) {
						JSONArray games = jobj.getJSONArray("games");
						// An empty array leaves the row's visibility as it was and shows no games.
						if (games.length() != 0) {
							findViewById(R.id.leaderboard_games).setVisibility(View.VISIBLE);
							findViewById(R.id.leaderboard_games_loading).setVisibility(View.GONE);
						}
						Game gameObj;
						JSONObject gameJObj;
						// The list is refilled in place, and the adapter and the popover lookup
						// read this same list.
						leaderboardGames.clear();
						for (int i = 0; i < games.length(); i++) {
							gameJObj = games.getJSONObject(i);
							gameObj = Game.createOrUpdate(gameJObj);
							leaderboardGames.add(gameObj);
						}

						// With one row per column, the clicked column number is the game's index
						// in leaderboardGames.
						final int totalRows = 1;
						leaderboardGamesAdapter = new GameAdapter(totalRows, leaderboardGames);
						leaderboardGamesAdapter.setShowFriendFaces(false);
						leaderboardGamesListView.setAdapter(leaderboardGamesAdapter);
						leaderboardGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int column, long rawY) {
								onPopoverItemClick(v, column, rawY, totalRows, "leaderboard-games");
							}
						});
					}
				} catch (JSONException e) {
					Logger.log(e); 
				}
				findViewById(R.id.leaderboard_games_loading).setVisibility(View.GONE);
			}
			@Override
			public void onFailure(Throwable e) {
				Logger.log(e);  
				// On a network failure the whole row is hidden, not shown as empty.
				findViewById(R.id.leaderboard_games).setVisibility(View.GONE);
				findViewById(R.id.leaderboard_games_loading).setVisibility(View.GONE);
			}
		};

		HeyzapRestClient.get(this, "/in_game_api/games/leaderboard_games", requestParams, responseHandler);
	}
	
	public void loadGames() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		loadLeaderboardGames();
		// Narrow screens hide the friends container and skip its request entirely.
		if (screenDp < SCREEN_DP_TO_HIDE_PWF) {
			findViewById(R.id.friend_games_container).setVisibility(View.GONE);
		} else {
			loadPwfGames();
		}
		findViewById(R.id.my_games_loading).setVisibility(View.VISIBLE);
		// Own games are read in doInBackground, and the resulting list is applied on the UI thread
		// in onPostExecute.
		AsyncTask<Void, Void, List<Game>> gamesTask = new AsyncTask<Void, Void, List<Game>>() {

			@Override
			protected List<Game> doInBackground(Void... params) {
				List<Game> newGames = Game.getGamesForPlayTab();
				// An empty or null list while installed games are not yet populated raises the
				// retry flag; any other result clears it.
				if ((newGames == null
						|| newGames.isEmpty())
						&& !com.heyzap.android.model.Package
								.installedGamesPopulated()) {
					shouldUpdateGameList = true;
				} else {
					shouldUpdateGameList = false;
				}
				// Returns null when an existing adapter already holds an equal list; onPostExecute
				// treats null as "nothing to update".
				if (adapter != null && adapter.getCurrentItems().equals(newGames)) {
					return null;
				}

				return newGames;
			}

			@Override
			protected void onPostExecute(List<Game> games) {
				if (games != null) {
					populateGames(games);
				}
			}
		};
		gamesTask.execute();
	}

	/**
	 * Callback type with an empty onClick(game, view); a caller overrides it to react to a game in
	 * a cell.
	 */
	public class GenericClickListener {
		public void onClick(Game game, View view) {}
	}
	
	/**
	 * Turns a tap on a column into a game, picks the list and row view from rowType, scrolls the
	 * row so the column is in view, and opens the popover beside it. The long argument holds the
	 * tap's raw screen Y. Friends and leaderboard rows open the popover above the cell, and own
	 * games open it below.
	 */
	public void onPopoverItemClick(View v, int column, long rawY, final int totalRows, String rowType) {
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();
		Game game = null;
		boolean fromTop = false;

		ArrayList<Game> gamesList = null;
		int gamesResId;
		if (rowType.equals("pwf-games")) {
			gamesList = friendGames;
			gamesResId = R.id.friend_games;
			fromTop = true;
		} else if (rowType.equals("leaderboard-games")) {
			gamesList = leaderboardGames;
			gamesResId = R.id.leaderboard_games;
			fromTop = true;
		} else {
			gamesList = myGames;
			gamesResId = R.id.my_games;
		}	

		final Rect r = new Rect();
		final Point globalOffset = new Point();
		// globalOffset receives the column's top-left corner in screen coordinates; it is compared
		// with rawY and used to place the popover.
		v.getGlobalVisibleRect(r, globalOffset);

		int row = 0;
		int tappedCoordY = (int) rawY;
		int totalColumnHeight = v.getHeight();
		// Example: a column 200 px tall with 2 rows gives rows 100 px tall; with its top at y=300,
		// a tap at 420 is past 400, so row is 1. With one row, the row height is the whole column,
		// so a tap inside it gives row 0.
		int totalRowHeight = totalColumnHeight / totalRows;
		if (tappedCoordY > globalOffset.y + totalRowHeight) {
			row = 1;
		}

		// Column-major order: with 2 rows, column 3 row 1 is index 7. With 7 games that index
		// equals the size, so it is moved back to 6 and row to 0, pointing the popover at the
		// upper cell of the last, half-filled column.
		int gamePosition = totalRows * column + row;
		if (gamePosition == gamesList.size()) {
			gamePosition--;
			row--;
		}
		game = gamesList.get(gamePosition);

		final GamePopoverView popover = (GamePopoverView) findViewById(R.id.popover);
		popover.setGame(game);
		popover.setActionListener(new GamePopoverView.PopoverActionListener() {
			public void didDoAction(int actionType) {
				setShouldRefreshOnResume(false);
			}
		});

		int viewLeftOffset = globalOffset.x;
		int viewTopOffset = globalOffset.y;

		// Moves the anchor down to the top of the tapped row.
		viewTopOffset += row * totalRowHeight;

		HorizontalListView scrollView = (HorizontalListView) findViewById(gamesResId);
		int overlap = 0;

		// Right overlap is how far the column's right edge passes the screen, checked once it
		// starts past 80% of the width; a negative left offset is itself the left overlap.
		// Example: width 480, column 80 wide at x=430 gives overlap 30.
		if (viewLeftOffset > 0.80 * width) {
			overlap = viewLeftOffset + v.getWidth() - width;
		} else if (viewLeftOffset < 0) {
			overlap = viewLeftOffset;
		}
		boolean shouldScroll = false;
		// Scrolls only when the column is partly visible: more than 20 px cut on the right, or cut
		// on the left by less than a column width. After scrolling, the anchor moves by the same
		// amount.
		if (overlap > 20 && overlap < v.getWidth()) {
			shouldScroll = true;
		}
		if (overlap < 0 && Math.abs(overlap) < v.getWidth()) {
			shouldScroll = true;
		}
		if (shouldScroll) {
			scrollView.scrollTo(scrollView.getXInt() + overlap);
			viewLeftOffset -= overlap;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("row-type", rowType);
		Analytics.event("play-tab-popover-shown",params);
		
		// x points at the column's centre less 15 scaled units. y starts 5 scaled units below the
		// row top; for popovers shown above, it rises by 1.5 rows past the tapped row plus 25
		// scaled units. Example: row 0 with 100 px rows lifts it by 150 px plus 25 scaled.
		Point p = new Point(viewLeftOffset + (v.getWidth() / 2) - Utils.getScaledSize(15),
							viewTopOffset + Utils.getScaledSize(5) - 
							(fromTop ? ((int) Math.round(totalRowHeight * (row+1.5)) + Utils.getScaledSize(25)) : 0));
		
		
		popover.showAtPoint(p, fromTop);
		popover.setAnalyticsParams(params);
		
		// The launch button reads "Install" for a game that is not installed; this is set after
		// the popover is shown.
		if(!game.isInstalled()) {
			HeyzapTextView launchText = (HeyzapTextView) popover.findViewById(R.id.launch_text);
			launchText.setText("Install");
		}
	}

	private HorizontalListView friendGamesListView = null;
	private HorizontalListView leaderboardGamesListView = null;

	private GameAdapter friendGamesAdapter = null;
	private GameAdapter leaderboardGamesAdapter = null;
	
	private boolean showSpotlight = false;
	
	/**
	 * Same request flow as loadLeaderboardGames, but a bad response or an empty result shows the
	 * friends empty view instead of only hiding the spinner.
	 */
	public void loadPwfGames() {

		HeyzapRequestParams requestParams = new HeyzapRequestParams();
		requestParams.put("order", "play_tab");
		findViewById(R.id.friend_games_empty).setVisibility(View.GONE);
		findViewById(R.id.friend_games_loading).setVisibility(View.VISIBLE);

		HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
			@Override 
			public void onCacheSuccess(JSONObject jobj) {
				Logger.log("cache success");	
			}
			
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					// A bad status, a missing key and an empty array are thrown as plain
					// Exceptions so they reach the catch that shows the empty view.
					if (!jobj.has("status") || jobj.getInt("status") != 200 || !jobj.has("games")) {
						throw new Exception("error");
					}
					JSONArray games = jobj.getJSONArray("games");
					if (games.length() == 0) {
						throw new Exception("no results");
					}

					findViewById(R.id.friend_games).setVisibility(View.VISIBLE);
					findViewById(R.id.friend_games_empty).setVisibility(View.GONE);
					findViewById(R.id.friend_games_loading).setVisibility(View.GONE);
					
					Game gameObj;
					JSONObject gameJObj;
					friendGames.clear();
					for (int i = 0; i < games.length(); i++) {
						gameJObj = games.getJSONObject(i);
						gameObj = Game.createOrUpdate(gameJObj);
						friendGames.add(gameObj);
					}

					final int totalRows = 1;
					friendGamesAdapter = new GameAdapter(totalRows, friendGames);
					friendGamesAdapter.setShowFriendFaces(false);
					friendGamesListView.setAdapter(friendGamesAdapter);
					friendGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int column, long rawY) {
							onPopoverItemClick(v, column, rawY, totalRows, "pwf-games");
						}
					});
				} catch (JSONException e) {
					Logger.log(e); 
				} catch (Exception e) {
					findViewById(R.id.friend_games).setVisibility(View.GONE);
					findViewById(R.id.friend_games_loading).setVisibility(View.GONE);
					findViewById(R.id.friend_games_empty).setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Logger.log(e);  
				findViewById(R.id.friend_games).setVisibility(View.GONE);
				findViewById(R.id.friend_games_loading).setVisibility(View.GONE);
				findViewById(R.id.friend_games_empty).setVisibility(View.VISIBLE);
			}
		};

		HeyzapRestClient.get(this, "/in_game_api/games/play_friends_games", requestParams, responseHandler);
	}
	
	private HorizontalListView myGamesListView = null;
	private GameAdapter myGamesAdapter = null;
	
	/**
	 * Keeps the spotlight to one showing, since the measure callback can run more than once.
	 */
	protected boolean showedSpotlight = false;
	
	public void populateGames(List<Game> games) {
		// Runs on the UI thread; an empty list swaps the row for its empty view but still installs
		// an adapter with no columns.
		if (games.size() == 0) {
			findViewById(R.id.my_games).setVisibility(View.GONE);
			findViewById(R.id.my_games_empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.my_games).setVisibility(View.VISIBLE);
			findViewById(R.id.my_games_empty).setVisibility(View.GONE);
		}

		Game game;
		// myGames is refilled in place because the adapter and both click handlers below read this
		// list.
		myGames.clear();
		for (Iterator<Game> iterator = games.iterator(); iterator.hasNext();) {
			game = iterator.next();
			myGames.add(game);
		}

		int calculatedRows; 
		// Two rows only at 620 dp and wider, matching the container height set in onCreate.
		if (screenDp >= SCREEN_DP_TO_DO_ONE_ROW) {
			calculatedRows = 2;
		} else {
			calculatedRows = 1;
		}
		 
		final int totalRows = calculatedRows;
		myGamesAdapter = new GameAdapter(totalRows, myGames);
		myGamesListView.setAdapter(myGamesAdapter);

		// Uses the same tap-to-index math as onPopoverItemClick, without the row adjustment, and
		// launches the game directly with haptic feedback. Refresh on return is turned off before
		// launching, and the handler returns false.
		myGamesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int column, long rawY) {
				
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();  // deprecated
				final Rect r = new Rect();
				final Point globalOffset = new Point();
				v.getGlobalVisibleRect(r, globalOffset);

				int row = 0;
				int tappedCoordY = (int) rawY;
				int totalColumnHeight = v.getHeight();
				int totalRowHeight = totalColumnHeight / totalRows;
				if (tappedCoordY > globalOffset.y + totalRowHeight) {
					row = 1;
				}

				int gamePosition = totalRows * column + row;
				if (gamePosition == myGames.size()) {
					gamePosition--;
				}
				Game game = myGames.get(gamePosition);
				
				
				Analytics.event("play-tab-longclick-game-launch");
				setShouldRefreshOnResume(false);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				game.launch(PlayTab.this, true);
				
				return false;
			}
		});

		myGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int column, long rawY) {
				onPopoverItemClick(v, column, rawY, totalRows, "my-games");
			}
		});
		
		// totalRows is 1 or 2 here, so showSpotlight is what decides.
		if (totalRows > 0 && showSpotlight) {
			// Waits for a measure pass so the first column exists and has a screen position; until
			// it does, the callback just returns.
			myGamesListView.setOnMeasureListener(new Runnable() {
				@Override
				public void run() {
					if (showedSpotlight) return;
					View firstColumn = myGamesListView.getChildAt(0);
					if (firstColumn != null) {
						View firstView = ((ViewGroup) firstColumn).getChildAt(0);
						showedSpotlight = true;
						
						int[] childPosition = new int[2];
						myGamesListView.getLocationOnScreen(childPosition);
						
						// The spotlight is anchored 33 scaled units inside the list's top-left.
						// The same top is passed as the tap Y, which stays inside row 0 whenever a
						// row is taller than 33 scaled units, so the popover opens on the first
						// game.
						int left = childPosition[0] + Utils.getScaledSize(33);
						int top = childPosition[1] + Utils.getScaledSize(33);
						
						onPopoverItemClick(firstView, 0, (long) top, totalRows, "my-games");
						
						PlayTabSpotlightDialog d = new PlayTabSpotlightDialog(PlayTab.this, left, top);
						d.show();
					}
					
				}
			});
		}

		// The spinner is hidden only after the adapter and listeners are in place.
		findViewById(R.id.my_games_loading).setVisibility(View.GONE);
	}

	public void onFriendsAddClick(View v) {
		Analytics.event("play-tab-click-add-friends");
		// Unregistered users are sent to login with code 1; registered users open AddFriends for a
		// result.
		if (!CurrentUser.isRegistered()) {
			this.login(1, "You must be logged in to add your friends.");
		} else {
			final Intent friends = new Intent(this, AddFriends.class);
			this.startActivityForResult(friends, ADD_FRIENDS);
		}
	}
	
	public void onExploreGamesClick(View v) {
		Analytics.event("play-tab-click-explore-games");
		// Switches the hub to the games tab; nothing is started here.
		CheckinHub.setCurrentTab("games_tab");
	}
	
	/**
	 * Each adapter item is one column, a vertical LinearLayout of "rows" cells; the cell at column
	 * p and row r shows game p*rows+r.
	 */
	public class GameAdapter extends BaseAdapter {

		private int rows = 1;
		private ArrayList<Game> items = new ArrayList<Game>();

		private GenericClickListener longClickListener = null; 
		private GenericClickListener clickListener = null; 
		private boolean showFriendFaces = false;

		/**
		 * Keeps the caller's list itself, so clearing and refilling that list changes what the
		 * adapter shows.
		 */
		public GameAdapter(int rows, ArrayList<Game> games) {
			this.rows = rows;
			items = games;
		}

		// Number of columns, each holding up to "rows" games.
		@Override
		public int getCount() {
			// Rounds up: 5 games over 2 rows give (5+1)/2 = 3 columns.
			return (items.size() + rows - 1) / rows;
		}

		@Override
		public Game getItem(int i) {
			// An index past the end returns null, and getView hides that cell.
			try {
				return items.get(i);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		public void setShowFriendFaces(boolean b) {
			showFriendFaces = b;
		}

		public void setOnItemClickListener(GenericClickListener c) {
			clickListener = c;
		}

		public void setOnItemLongClickListener(GenericClickListener c) {
			longClickListener = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList<ItemHolder> columnHolder;
			
			// A new column inflates one cell per row and tags each frame with its row number, so a
			// recycled column can find it again; the holder list is stored as the column's own
			// tag.
			if (convertView == null) {
				columnHolder = new ArrayList<ItemHolder>();
				final LinearLayout aColumn = new LinearLayout(parent.getContext());
				aColumn.setOrientation(LinearLayout.VERTICAL);

				for (int row = 0; row < rows; row++) {
					ItemHolder itemHolder = new ItemHolder();

					final LayoutInflater vi = (LayoutInflater) PlayTab.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final FrameLayout framel = (FrameLayout) vi
							.inflate(R.layout.game_grid_cell, null);
					
					framel.setTag(row);
					
					itemHolder.imageView = (SmartImageView) framel.findViewById(R.id.game_icon);
					itemHolder.textView  = (HeyzapTextView) framel.findViewById(R.id.game_name);
					// Each cell gets a 65-unit scaled bitmap, handed to the icon filter on every
					// bind.
					itemHolder.emptyBitmap = Bitmap.createBitmap(Utils.getScaledSize(65), Utils.getScaledSize(65), Bitmap.Config.ARGB_8888);
					itemHolder.friendFace = (SmartImageView) framel.findViewById(R.id.friend_face);
					columnHolder.add(itemHolder);
					
					aColumn.addView(framel);
					
					// Columns are 80 scaled units wide and fill the row's height.
					aColumn.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScaledSize(80), ViewGroup.LayoutParams.MATCH_PARENT));
				}
				
				convertView = aColumn;
				convertView.setTag(columnHolder);
			} else {
				// A recycled column already carries its holder list and tagged frames from the
				// branch above.
				columnHolder = (ArrayList<ItemHolder>) convertView.getTag();
			}
			
			

			for (int row = 0; row < rows; row++) {
				
				ItemHolder h = columnHolder.get(row); 
				// findViewWithTag matches the Integer tag by equals, so the boxed row number finds
				// that frame.
				final FrameLayout framel = (FrameLayout) convertView.findViewWithTag(row);
				// Example: with 2 rows, column 2 row 1 asks for game 5.
				final Game game = getItem(position * rows + row);
				
				if (game != null) {
					framel.setVisibility(View.VISIBLE);

					final SmartImageView imageView = h.imageView;
					imageView.setShowOverlayOnClick(true);
					SmartImage icon;
					// With no icon URL, the icon comes from the installed package by name;
					// otherwise it is loaded from the web.
					if (game.getIconUrl() == null) {
						icon = new PackageImage(game.getPackageName());
					} else {
						icon = new WebImage(game.getIconUrl());
					}
					icon.addFilter(new Filters.PlayTabGameIconFilter(65, h.emptyBitmap));				
					
					imageView.setImage(icon, R.drawable.icon_default_game, R.drawable.icon_default_game);
					
					final HeyzapTextView textView = h.textView;
					textView.setText(game.getName());
					
					
					// Reset on every bind because cells are recycled; the face shows only when
					// enabled and the game has more than one face URL, and it uses the second.
					h.friendFace.setVisibility(View.GONE);
					if (this.showFriendFaces && game.getPlayerFaceUrls().size() > 1) {
						h.friendFace.setVisibility(View.VISIBLE);
						final WebImage faceImage = new WebImage(game.getPlayerFaceUrls().get(1));
						faceImage.addFilter(new Filters.StreamUserIconFilter(35));
						h.friendFace.setImage(faceImage);
					}
					
					// The click handlers pass the bound game, captured per bind, to the adapter's
					// listener; they are installed only when one was set.
					if (clickListener != null) {
						final View.OnClickListener onClickListner = new View.OnClickListener() { 
							@Override
							public void onClick(View arg0) {
								clickListener.onClick(game, arg0);
							}
						};
						imageView.setOnClickListener(onClickListner);
						textView.setOnClickListener(onClickListner);
					}

					if (longClickListener != null) {
						final View.OnLongClickListener onLongClickListner = new View.OnLongClickListener() { 
							@Override
							public boolean onLongClick(View v) {
								longClickListener.onClick(game, v);
								return true;
							}
						};
						imageView.setOnLongClickListener(onLongClickListner);
						textView.setOnLongClickListener(onLongClickListner);
					}
					
				} else {
					// Empty slots are hidden, for example the lower cell of the last column when
					// the count is odd.
					framel.setVisibility(View.GONE);

				}

			}
			return convertView;
		}
		
		// the cells, holds items and rows.
		public class ColumnHolder {
			public ArrayList<ItemHolder> items;
			public ColumnHolder () {
				items = new ArrayList<ItemHolder>();				
			}
		}
		
		// Each cell.
		public class ItemHolder {
			/**
			 * References to a cell's views, looked up once at inflation so each bind skips
			 * findViewById.
			 */
			public SmartImageView imageView;
			public HeyzapTextView textView;
			public Bitmap emptyBitmap;
			public SmartImageView friendFace;
		}
	}
}
