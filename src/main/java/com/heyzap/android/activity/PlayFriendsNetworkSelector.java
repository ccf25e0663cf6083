/*
 * Runs a tabbed screen for playing a game with friends. The game comes from the intent's data URI,
 * a "game" parcelable extra, or a numeric path segment. It is refreshed from "get_game_data" and
 * passed to up to three tab activities: play, Heyzap invite and Facebook. Each time the screen
 * resumes it checks access: a user who is not registered is sent to a login splash, and a
 * registered user whose game package is known but not installed gets a dialog that either opens
 * the market or closes the screen. For addable games, a username bar sets or clears an in-game
 * identity, coordinated through hasGameIdentity, editingUsername and onChangeUsername.
 */
package com.heyzap.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.dialog.PlayFriendsNotInstalledDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.PlayFriendsTabIndicatorView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayFriendsNetworkSelector extends TabActivity {

	private static final String ENDPOINT_DATA = "get_game_data";
	private Game game;

	/**
	 * Whether the user has an identity in this game; taken from server data and updated after each
	 * save, it decides whether the edit field is prefilled with the current name.
	 */
	private boolean hasGameIdentity = false;
	private boolean editingUsername = false;
	/**
	 * Guards against stacking dialogs, because init and onResume can both call
	 * requireGameInstalled during startup; it is reset only when the user chooses the market.
	 */
	private boolean showingNotInstalledDialog = false;
	RelativeLayout topBar;
	TextView setUsername;
	EditText usernameField;
	ActionBarButton saveButton;
	ImageView editUsername;
	TextView gameTitle;
	/**
	 * One-shot callback registered through showOverlay(show, onSuccess); it runs only after a save
	 * that actually changes the identity and is then cleared.
	 */
	private Runnable onChangeUsername;
	/**
	 * Read from the "promoted" extra with a default of false; when true the install click is
	 * reported with promoted=1.
	 */
	private Boolean promoted;
	/**
	 * True when the play tab was added at index 0, which pushes the invite and Facebook tabs one
	 * index later.
	 */
	private boolean playTabActive;
	private static final String PLAY_TAB = "play_tab";
	private static final String HEYZAP_TAB = "heyzap_tab";
	private static final String FACEBOOK_TAB = "facebook_tab";
	private String streamOwner;
	
	private String initialTab = null;

	private void requireGameInstalled(){
		// A game without a package name is never treated as missing, so no dialog appears for it.
		if (game.getPackageName() != null && !game.isInstalled() && !showingNotInstalledDialog){

			showingNotInstalledDialog = true;
			Analytics.event("play-friends-not-installed-dialog-shown");

			Runnable launchMarket = new Runnable() {

				@Override
				public void run() {
					Analytics.event("play-friends-not-installed-dialog-goto-market");
					HeyzapRequestParams params = new HeyzapRequestParams("packageName", game.getPackageName());
					com.heyzap.android.model.Package.addKnownGamePackage(game.getPackageName());
					params.put("source", "pwf");

					if(promoted)
						params.put("promoted", "1");

					HeyzapRestClient.post(PlayFriendsNetworkSelector.this, "register_install_button_clicked", params);

					// Cleared before leaving for the market so that, if the game is still not
					// installed when the user returns, onResume can show the dialog again.
					showingNotInstalledDialog = false;
					game.launchMarketPage(PlayFriendsNetworkSelector.this);

				}

			};

			// Cancelling the dialog closes the whole screen, since none of the tabs are offered
			// without the game installed.
			Runnable onDismiss = new Runnable() {

				@Override
				public void run() {
					Analytics.event("play-friends-not-installed-dialog-cancel");
					finish();
				}

			};

			new PlayFriendsNotInstalledDialog(this, CurrentUser.get().getLargeStreamIcon(), game, launchMarket, onDismiss).show();
		}
	}

	private void requireLoggedIn() {
		if (!CurrentUser.isRegistered()) {
			Intent popup = new Intent(this, LoginSignupSplash.class);
			popup.putExtra("cta", "Sign up to play with friends!");
			// onActivityResult does not check this request code; any returned result re-checks
			// registration and closes the screen if the user is still unregistered.
			startActivityForResult(popup, 20);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (CurrentUser.isRegistered()) {
			requireGameInstalled();
		} else {
			requireLoggedIn();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_friends_network_selector);

		// The game is resolved in order: from the data URI, then from the "game" parcelable in the
		// extras, then, below, from the first path segment of the URI.
		streamOwner = getIntent().getStringExtra("stream_owner");
		game = Game.fromUri(getIntent().getData());
		if (game == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {				
				game = extras.getParcelable("game");
			}
		}
		promoted = getIntent().getBooleanExtra("promoted", false);
		
		initialTab = getIntent().getStringExtra("initial_tab");
		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		setUsername = (TextView) findViewById(R.id.set_username);
		usernameField = (EditText) findViewById(R.id.username_field);
		editUsername = (ImageView) findViewById(R.id.edit_username);
		gameTitle = (TextView) findViewById(R.id.game_title);
		saveButton = (ActionBarButton) findViewById(R.id.save_button);		

		// A game that already carries server data is swapped for the cached instance under its
		// logical package when one exists, but is still refreshed from the server.
		if (game != null && game.isServerDataLoaded()) {
			Game mcGame = ModelCache.getGame(game.getLogicalPackage());
			if (mcGame != null) {
				game = mcGame;
			}
			loadRemoteData(true);
		} else if (getIntent().getData() != null && getIntent().getData().getPathSegments().size() > 0) {			
			String id = getIntent().getData().getPathSegments().get(0);
			game = ModelCache.getGame(id);
			if (game == null) {
				// A path segment that is not numeric gives no game, and the screen closes.
				try {
					game = new Game(Integer.parseInt(id));
				} catch (NumberFormatException e) {
					Logger.log("We don't have a game!!!");
					finish();
					return;
				}
				loadRemoteData(true);
			}
		} else if (game == null) {
			Logger.log("We don't have a game!!!");
			finish();
			return;
		} else {
			loadRemoteData(true);
		}

		// Tabs are built from the game as it is now, before the remote data arrives; onSuccess
		// later adjusts the play tab if the data shows the game is not addable.
		init();
	}

	public void init(){

		if (CurrentUser.isRegistered()){
			requireGameInstalled();
		}			

		TabHost tabHost = getTabHost();

		PlayFriendsTabIndicatorView playIndicator;

		// The play tab is added optimistically while server data is unknown, because the response
		// handler can hide it but nothing adds it later.
		if (game.isAddable() || !game.isServerDataLoaded()) {
			playIndicator = new PlayFriendsTabIndicatorView(this, PlayFriendsTabIndicatorView.TabType.PLAY);	

			playTabActive = true;
			addTabToHost(tabHost, PLAY_TAB, playIndicator, PlayFriendsPlayTab.class, streamOwner);
		}

		PlayFriendsTabIndicatorView heyzapIndicator = new PlayFriendsTabIndicatorView(this, PlayFriendsTabIndicatorView.TabType.HEYZAP);
		PlayFriendsTabIndicatorView facebookIndicator = new PlayFriendsTabIndicatorView(this, PlayFriendsTabIndicatorView.TabType.FACEBOOK);

		addTabToHost(tabHost, HEYZAP_TAB, heyzapIndicator, PlayFriendsInviteTab.class);
		addTabToHost(tabHost, FACEBOOK_TAB, facebookIndicator, PlayFriendsFacebookTab.class);

		FrameLayout backButton = (FrameLayout) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				Analytics.event("soft-back-button-pressed");
				finish();
			}
		});			

		// Non-addable games get no username bar, only the game title.
		if (game.isAddable()) {		
			initGameName();		
		} else {
			setUsername.setVisibility(View.GONE); // hide
			usernameField.setVisibility(View.GONE); // hide
			editUsername.setVisibility(View.GONE); // hide
			gameTitle.setVisibility(View.VISIBLE); // show
			gameTitle.setText(game.getName());
		}
		
		if (initialTab != null) {
			if (initialTab.equals("invite")) {
				// Tab indices depend on the play tab: with it, invite is 1 and Facebook is 2;
				// without it, they are 0 and 1.
				getTabHost().setCurrentTab( playTabActive ? 1 : 0);
			}
			else if (initialTab.equals("facebook")) {
				getTabHost().setCurrentTab( playTabActive ? 2 : 1);
			}
		}

		// Repeat the tab background bitmap horizontally
		BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.play_friends_tab_bg));
		bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
		findViewById(android.R.id.tabs).setBackgroundDrawable(bitmapDrawable);
	}

	public void initGameName() {

		final FrameLayout overlay = (FrameLayout)findViewById(R.id.overlay);
		// Making the overlay clickable lets it consume taps, so the views behind it do not receive
		// them while the username editor is open.
		overlay.setClickable(true);

		saveButton.setText("Save");
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field means clear the identity, so the delete endpoint is used instead
				// of the create endpoint.
				final String gameIdentity = usernameField.getText().toString();
				HeyzapRequestParams params = new HeyzapRequestParams();
				params.put("game_context_package", game.getPackageName());
				params.put("identity", gameIdentity);

				String endpoint;
				if (gameIdentity.length() == 0) {
					endpoint = "delete_game_identity";
				} else {
					endpoint = "create_game_identity";
				}

				HeyzapRestClient.post(PlayFriendsNetworkSelector.this, endpoint, params, new HeyzapResponseHandler() {

					@Override
					public void onSuccess(JSONObject jobj) {
						String newUsername;
						if (gameIdentity.length() == 0) {
							newUsername = null;
						} else {
							newUsername = gameIdentity;
						}
						
						// Null-aware comparison of old and new identity: null to "bob" is a
						// change, "bob" to empty (null) is a change, null to null is not.
						boolean usernameChanged;
						if (game.getGameIdentity() == null) {
							if (newUsername != null) {
								usernameChanged = true;
							} else {
								usernameChanged = false;
							}
						} else if (game.getGameIdentity().equals(newUsername)) {
							usernameChanged = false;
						} else {
							usernameChanged = true;
						}
						
						game.setPlayerIdentity(newUsername);

						showOverlay(false);
						// Set true first and reset to false below when the saved text was empty.
						hasGameIdentity = true;

						if (usernameChanged && onChangeUsername != null) {
							onChangeUsername.run();
						}
						// The callback is dropped after every successful save, even when it did
						// not run because the name was unchanged.
						onChangeUsername = null;

						stopEditingUsername();
						// Shows the saved name; an empty save replaces it with a prompt and hides
						// the edit icon.
						setUsername.setText(gameIdentity);

						if (gameIdentity.length() == 0) {
							hasGameIdentity = false;
							setUsername.setText("Set username");
							editUsername.setVisibility(View.GONE);

						} else {
							editUsername.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(Throwable e) {

						Logger.log("success",e);
					}
				}.setLoadingText(PlayFriendsNetworkSelector.this, String.format("%s Username...", gameIdentity.length() == 0 ? "Clearing" : "Setting")));

			}
		});

		usernameField.setHint("Username in " + game.getName());
		usernameField.setCursorVisible(true);

		View.OnClickListener editUsernameListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editUsername();
			}
		};

		setUsername.setOnClickListener(editUsernameListener);
		editUsername.setOnClickListener(editUsernameListener);

		if (CurrentUser.isRegistered()) {
			setLoggedInStuff();
		}

		SmartImageView gameThumbnail = (SmartImageView) findViewById(R.id.game_thumbnail);
		gameThumbnail.setImage(game.getLargeStreamIcon());
		gameTitle.setVisibility(View.GONE);
	}

	/**
	 * Queries by package name when the game has one, otherwise by logical game id. Cached
	 * responses go through the same onSuccess, so a cached reply and a later network reply can
	 * each apply the UI updates.
	 */
	public void loadRemoteData(boolean showLoadingSpinner) {

		HeyzapRequestParams params = new HeyzapRequestParams();

		if (game.getPackageName() != null) {
			params.put("for_game_package", game.getPackageName());    		    	
		} else {
			params.put("logical_for_game_package",String.valueOf(game.getLogicalMobileGameId()));
		}

		HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
			
			@Override
			public void onCacheSuccess(JSONObject response) {
				onSuccess(response);
			}
			
			@Override
			public void onSuccess(JSONObject jobj) {
				try {
					// Any response without status 200 and a "game" object is ignored and leaves
					// the screen as it is.
					if (jobj.has("status") && jobj.getInt("status") == 200 && jobj.has("game")) {

						game = Game.createOrUpdate(jobj.getJSONObject("game"));
						setUsername.setTextColor(0xFF518DC2);
						
						hasGameIdentity = game.getHasUserIdentity();
						
						if (!game.isAddable()) {
							// The view switches to tab 1 before hiding the play tab at index 0, so
							// the hidden tab is never the selected one.
							if (playTabActive) {
								// switch to heyzap tab if we're non-addable
								getTabHost().setCurrentTab(1);								
								getTabHost().getTabWidget().getChildAt(0).setVisibility(View.GONE);								
								playTabActive = false;
							}							
							Analytics.event("play-friends-start-not-addable");
						}																	
						else {							
							// Re-run with the updated game so the hint, thumbnail and save handler
							// reflect the server data.
							initGameName();							
							Analytics.event("play-friends-start-addable");							
							setUsername.setVisibility(View.VISIBLE); // show
							
							if (game.getHasUserIdentity()) {
								setUsername.setText(game.getGameIdentity());
								editUsername.setVisibility(View.VISIBLE); // show
							} else {
								setUsername.setText("Set your username");
							}
						}

						// When opened for a stream owner and the user has no identity yet, the
						// overlay opens straight into username editing.
						if (streamOwner != null) {							
							if (!hasGameIdentity) {								
								showOverlay();
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		if (showLoadingSpinner) {
			responseHandler.setLoadingText(this, "Loading...");
		}
		HeyzapRestClient.get(this, ENDPOINT_DATA, params, responseHandler);
	}    

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Runs for any returned activity, not only the login splash.
		if (CurrentUser.isRegistered()){
			setLoggedInStuff();
		} else {
			finish();
		}
	}

	public void setLoggedInStuff() {
		SmartImageView userThumbnail = (SmartImageView) findViewById(R.id.user_thumbnail);		

		userThumbnail.setImage(CurrentUser.get().getLargeStreamIcon());
	}


	/**
	 * Swaps the label for the text field and opens the keyboard; the current name is copied in
	 * with the cursor at the end only when an identity exists, otherwise the field keeps whatever
	 * it held.
	 */
	public void editUsername() {
		editingUsername = true;
		setUsername.setVisibility(View.GONE); // hide
		usernameField.setVisibility(View.VISIBLE); // show
		editUsername.setVisibility(View.GONE); // hide

		usernameField.requestFocus();
		if (hasGameIdentity) {
			usernameField.setText(setUsername.getText());
			usernameField.setSelection(usernameField.getText().length());
		}

		saveButton.setVisibility(View.VISIBLE);


		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(usernameField, 0);

	}

	/**
	 * Reverses editUsername: hides the keyboard, the field and the save button, and closes the
	 * overlay.
	 */
	public void stopEditingUsername() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(setUsername.getWindowToken(), 0);
		saveButton.setVisibility(View.GONE);
		usernameField.setVisibility(View.GONE);
		setUsername.setVisibility(View.VISIBLE);
		showOverlay(false);
		editingUsername = false;

	}	

	private void addTabToHost(TabHost host, String tag, View indicator, Class<?> activity) {
		addTabToHost(host, tag, indicator, activity, null);
	}

	/**
	 * Every tab activity receives the game as the "game" extra; only the play tab is given
	 * stream_owner, since the three-argument overload passes null.
	 */
	private void addTabToHost(TabHost host, String tag, View indicator, Class<?> activity, String streamOwner) {
		Intent intent = new Intent(this, activity);
		Bundle extras = new Bundle();
		extras.putParcelable("game", game);

		if (streamOwner != null) {
			extras.putString("stream_owner", streamOwner);
		}

		intent.putExtras(extras);       
		host.addTab(host.newTabSpec(tag).setIndicator(indicator).setContent(intent));
	}

	public void showOverlay() {
		showOverlay(true);

	}

	public void showOverlay(boolean show) {
		showOverlay(show, null);
	}

	/**
	 * A null onSuccess leaves any earlier callback in place, and hiding the overlay does not clear
	 * it. Showing it always starts editing.
	 */
	public void showOverlay(boolean show, Runnable onSuccess) {
		if (onSuccess != null) {
			onChangeUsername = onSuccess;
		}
		FrameLayout overlay = (FrameLayout) findViewById(R.id.overlay);
		overlay.setEnabled(false);
		overlay.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			editUsername();
		}

	}

	@Override
	@Deprecated
	public void startManagingCursor(Cursor c) {
		// Fails immediately with a clear message instead of passing a null cursor to the
		// framework.
		if (c == null) {
			throw new IllegalStateException("cannot manage cursor: cursor == null");
		}
		super.startManagingCursor(c);
	}

	public Boolean getHasGameIdentity() {

		return hasGameIdentity;
	}

	@Override
	public void onBackPressed() {
		// Back closes the username editor first; a second press leaves the screen.
		if (editingUsername) {
			stopEditingUsername();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Cancel pending requests and reset the action bar loading count.
	 */
	@Override
	public void onDestroy() {
		HeyzapRestClient.cancelRequests(this);
		ActionBarView.resetLoadingCount();
		super.onDestroy();
	}
}
