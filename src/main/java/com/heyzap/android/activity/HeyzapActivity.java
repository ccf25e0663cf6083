/*
 * Base activity for the app's screens. It tracks every created screen through weak references,
 * keeps static analytics names for the current and previous screen, and adds an action bar plus
 * title or error bars above the content layout. The options menu is built from the bitmask
 * returned by getMenuOptions, and each chosen item is sent to an overridable hook.
 * onActivityResult sends results to login handling, feed refresh, gallery image decoding and any
 * registered listeners. findGame resolves a Game from intent extras, the model cache or a server
 * request, then reports the outcome through onGameFound or onGameNotFound.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.net.SDKCookies;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Callback;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class HeyzapActivity extends Activity {
		
	/**
	 * Username captured in onCreate and again after a user change; onResume passes it to
	 * CurrentUser.userChanged to detect a login switch while this screen was away.
	 */
	protected String currentUser = null;
	/**
	 * -1 means no override. Once login(int, ...) sets it, onActivityResult treats only that
	 * request code as a login result and skips the USER_SESSION_REQUEST and GENERIC_REQUEST
	 * branches. It is kept in saved state so it survives recreation.
	 */
	private int overrideLoginRequest = -1;
	
	public static final int USER_SESSION_REQUEST = 20;
	public static final int ADD_FRIENDS = 3121;
	/**
	 * Static pointer to the most recently created or resumed screen, read by updateAnalyticsStack.
	 */
	public static HeyzapActivity currentHeyzapActivity;
	/**
	 * These four statics form a two-step stack; the previous values shift only when the current
	 * screen's class changes.
	 */
	private static String currentClassName;
	private static String currentAnalyticsName;
	private static String previousClassName;

	private static String previousAnalyticsName;
	public static int DO_FOLLOW_ON_RETURN = 1029;
  /**
   * Result code a started activity can return; the GENERIC_REQUEST branch of onActivityResult
   * answers it with onRefresh.
   */
  public static int FEED_DIRTY = 1030;
  /**
   * Request code used by the overridden startActivity, so results from plain starts still reach
   * onActivityResult.
   */
  public static final int GENERIC_REQUEST = 4842;
	
	/**
   * Weak references to the created activities.
   */
  public static List<WeakReference<Context>> storedContexts = new LinkedList<WeakReference<Context>>();
	
	/**
	 * Static, so it is shared by all screens; setIsConnected overwrites it and then notifies each
	 * listener.
	 */
	private static boolean isConnected = true;
	protected static List<Callback<Boolean>> connectivityListeners = new ArrayList<Callback<Boolean>>();
	
	/**
	 * Each flag is a distinct power of two, so getMenuOptions can OR them together, and the same
	 * value serves as the menu item id and its sort order. For example, MENU_LOGOUT | MENU_REFRESH
	 * = 9 shows Logout and then Refresh.
	 */
	public static final int MENU_LOGOUT = 1;
	public static final int MENU_LOGIN = 2;
	public static final int MENU_UNFOLLOW = 4;
	public static final int MENU_ADD_FRIENDS = 16;
	public static final int MENU_SEND_FEEDBACK = 32;
	public static final int MENU_USER_PREFS = 64;
	public static final int MENU_FORGOTTEN_PASSWORD = 128;
  public static final int MENU_SEARCH = 256;
	public static final int MENU_REPORT_USER = 512;
	public static final int MENU_UNSUBSCRIBE = 1024;
	public static final int MENU_SUBSCRIBE = 2048;
	public static final int MENU_FOLLOW = 4096;
	public static final int MENU_DELETE = 8192;
	public static final int MENU_REMOVE_FOLLOWER = 16384;
	public static final int MENU_REPORT_STREAM_ITEM = 32768;
	public static final int MENU_ENABLE_PLAY_NOTIF = 65536;
	public static final int MENU_DISABLE_PLAY_NOTIF = 131072;
	public static final int MENU_GAME_UNINSTALL = 262144;

	/**
	 * Value 8 fills the gap between MENU_UNFOLLOW (4) and MENU_ADD_FRIENDS (16), so the flags stay
	 * distinct.
	 */
	public static final int MENU_REFRESH = 8;
	
	/**
	 * Labels read by onPrepareOptionsMenu each time the menu is rebuilt; a subclass can reassign
	 * them before the menu is shown.
	 */
	protected String unfollow_text = "Unfollow";
  protected String follow_text = "Follow";
  protected String delete_text = "Delete";
	
	public List<Bitmap> bitmapsToFree;
	
	/**
	 * Created in onCreate; onActivityResult hands every result to each entry after its built-in
	 * handling.
	 */
	private List<PreferenceManager.OnActivityResultListener> activityResultReceivers;
	protected ActionBarView actionBarView;
	private String analyticsName;

	private Boolean isLogoClickable = true;
	/**
	 * When true, onResume shows the dialogs waiting in DialogQueue on this screen.
	 */
	private Boolean showQueuedDialogs = true;
	
	/**
	 * Stays null until setPageViewAnalyticsProperty is called; in that case onResume sends the
	 * page-view event with null properties.
	 */
	private HashMap<String, String> pageViewProperties = null;
	/**
	 * Request code of the last gallery pick; -1 until onGetImageFromGallery runs, so no real
	 * result matches it before then.
	 */
	private int imageRequestCode = -1;

  /**
   * Makes onResume add the menu button only once, unless the right section of the action bar is
   * cleared, which removes the button and sets this again.
   */
  protected boolean shouldAddMenuButton = true;

  /**
   * Next code for listener-based starts. It goes up by one per call, so each
   * HeyzapActivityResultListener gets its own code, well away from the fixed codes 20, 3121 and
   * 4842.
   */
  private int currentRequestCode = 98765;
	
	/**
	 * Called by loginFinished when the user is registered after a login screen returns.
	 */
	public void onLoginComplete(int requestCode, int resultCode) {
	}
	
	public void onLoginCancelled(int requestCode) {}
	public void onLogoutComplete() {}

	public void onUnfollow() {}
	public void onFollow() {}
	
	/**
	 * Hook reached from refresh(), the Refresh menu item and a FEED_DIRTY result.
	 */
	public void onRefresh() {
		
	}
	
	public void refresh() {
		onRefresh();
	}
	
	/**
	 * The View parameter lets a layout's onClick attribute call this directly.
	 */
	public void refresh(View button) {
		onRefresh();
	}

  public void onDelete() {}
	
	public void onReportUser() {}
	public void onBlockUser() {}
	public void onUnsubscribe() {}
	public void onSubscribe() {}
	public void onRemoveFollower() {}
	public void onReportStreamItem() {}
	public void onEnablePlayNotification() {}
	public void onDisablePlayNotification() {}
	public void onGameUninstall() {}

  /**
   * Override this to supply menu buttons.
   *
   * @return A bitmask of the MENU_* buttons you'd like on the menu
   */
	public int getMenuOptions() {
		// No flags, so the base menu is empty.
		return 0;
	}

  /**
   * If the default back handling throws IllegalStateException, the activity is finished directly
   * so back still closes it.
   */
  @Override
  public void onBackPressed() {
    try {
      super.onBackPressed();
    } catch (IllegalStateException e) {
      finish();
    }
  }

  protected void onGameFound(Game game) {
  }

  protected void onGameNotFound() {
  }

  /**
   * Calls onGameFound or onGameNotFound depending on whether a game can be found
   * from the intent extras, the given logicalMobileGameId or the intent's data URI.
   */
  protected void findGame(final Intent intent) {
      findGame(intent, null, true);
  }
  /**
   * Lookup order: a server-loaded game in extras, then the cache by the given id, then a server
   * request. Extras come from the activity's own intent, while the data URI comes from the intent
   * passed in.
   */
  protected void findGame(final Intent intent, String logicalMobileGameId, final Boolean showLoadingSpinner) {
		Game game = null;
    Bundle extras = getIntent().getExtras();

    String gameContextPackage = null;

    if (extras != null) {
      game = extras.getParcelable("game");

      // A parcelled game without server data is not used directly; it is kept to build the request
      // below.
      if (game != null && game.isServerDataLoaded()) {
        // try to use game from intent first
        onGameFound(game);
        return;
      }

      // The context package is read only when there is no game parcel.
      if (game == null) {
        gameContextPackage = extras.getString("game_context_package");
      }
		}
		
		if (logicalMobileGameId != null) {
			game = ModelCache.getGame(logicalMobileGameId);
			if (game != null) {
			  onGameFound(game);
				return;
			}
		}
		
		// The URI's id replaces the argument for the request, but only counts when no game came
		// from extras.
		Uri uri = intent.getData();
		if (uri != null) {
		  String lmg = uri.getQueryParameter("logical_mobile_game_id");
	    if (lmg != null) {
	      logicalMobileGameId = lmg;
	    }
		}

    HeyzapRequestParams params = new HeyzapRequestParams();

    // Request key precedence: the game's package name, then the game's logical id, then the id
    // argument or URI id, then the context package. For example, a parcelled game with no package
    // name and id 42 sends logical_for_game_package=42. With none of these, no request is made.
    if (game != null) {
      if (game.getPackageName() != null) {
        params.put("for_game_package", game.getPackageName());
      } else {
        params.put("logical_for_game_package", String.valueOf(game.getLogicalMobileGameId()));
      }
    } else if (logicalMobileGameId != null) {
      params.put("logical_for_game_package", logicalMobileGameId);
    } else if (gameContextPackage != null) {
      params.put("for_game_package", gameContextPackage);
    } else {
      onGameNotFound();
      return;
    }

    HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
      @Override
      public void onSuccess(JSONObject jobj) {
        try {
          // Found only when status is 200 and a game object is present and parses to a non-null
          // Game; any other response or a JSONException reports not found.
          if (jobj.has("status") && jobj.getInt("status") == 200 && jobj.has("game")) {
            Game tmpGame = Game.createOrUpdate(jobj.getJSONObject("game"));
            if (tmpGame != null) {
              onGameFound(tmpGame);
            } else {
              onGameNotFound();
            }
          } else {
            onGameNotFound();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          onGameNotFound();
        }
      }
    };

    if (showLoadingSpinner) {
      responseHandler.setLoadingText(this, "Loading...");
    }
    HeyzapRestClient.get(this, "get_game_data", params, responseHandler);
  }

  /**
   * The override is restored before super.onCreate, so it is set before anything else in this
   * activity runs.
   */
  public void onCreate(Bundle savedInstanceState)
	{
    // Records this screen in the application's error-report parameters.
    HeyzapApplication.getAirbrakeParams().put("current_activity", this.toString());

    if (savedInstanceState != null) {
      overrideLoginRequest = savedInstanceState.getInt("overrideLoginRequest", -1);
    }

		super.onCreate(savedInstanceState);

    currentHeyzapActivity = this;
    activityResultReceivers = new LinkedList<PreferenceManager.OnActivityResultListener>();

	  bitmapsToFree = new ArrayList<Bitmap>();
	  setCurrentUsername();
	  
	  Analytics.firstTimeUserActivity(this);

    // A weak reference keeps finished screens collectable; dead entries are pruned in onResume.
    storedContexts.add(new WeakReference<Context>(this));

	  Bundle extras = getIntent().getExtras();
	  // An analyticsName extra overrides the title-based name from getAnalyticsName.
	  if (extras != null && extras.containsKey("analyticsName")) {
		  setAnalyticsName(extras.getString("analyticsName"));
	  }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  // Saved so a login result that arrives after recreation still matches the overriding code.
	  outState.putInt("overrideLoginRequest", overrideLoginRequest);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns the referent of the first entry, which is null if that screen was collected. It also
	 * returns null when the list is empty.
	 */
	public static Activity getAnActivity() {
	  Activity activity = null;
    for (WeakReference<Context> ref : storedContexts) {
      if (ref != null) {
        activity = (Activity) ref.get();
        break;
      }
    }
    return activity;
  }

	/**
	 * Sets this as the current screen and updates the analytics stack first, so the page-view
	 * event and dialogs below belong to this screen.
	 */
	public void onResume() {
		super.onResume();

    currentHeyzapActivity = this;
		updateAnalyticsStack();
    HeyzapApplication.getAirbrakeParams().put("current_activity", this.toString());

	  if (actionBarView != null) {
      ActionBarView.setVisibleActionBarView(actionBarView);
      actionBarView.updateNotifications();

      // Both sections are cleared by default, then the back, menu and notification buttons are
      // added again.
      if (clearSectionLeftOnResume()) {
        actionBarView.clearSectionLeft();
      }
      if (clearSectionRightOnResume()) {
        actionBarView.clearSectionRight();
        this.shouldAddMenuButton = true;
      }
      actionBarView.addBackButton(this, null);
      if (shouldAddMenuButton) {
        actionBarView.addMenuButton(this);
        shouldAddMenuButton = false;
      }
      if (showNotificationButton()) {
        actionBarView.addNotificationsButton();
      }
    }

		// The hook runs before the new username is captured, so it sees the old value in
		// currentUser.
		if (CurrentUser.userChanged(currentUser)) {
			onLoggedInUserChange();
			setCurrentUsername();
		}

		// The event is named after the class name, not the analytics name; pageViewProperties may
		// be null here.
		Analytics.event("page-viewed-"+Utils.getClassName(this), pageViewProperties);
		if (showQueuedDialogs) {
		  DialogQueue.instance().showDialogs(this);
		}

    // Dead references are collected in a separate list and removed after the loop, so the list is
    // not changed while it is being iterated.
    List<WeakReference<Context>> toRemove = new LinkedList<WeakReference<Context>>();
    List<Context> goodContexts = new LinkedList<Context>();
    for (WeakReference<Context> ref : storedContexts) {
      if (ref.get() == null) {
        toRemove.add(ref);
      } else {
        goodContexts.add(ref.get());
      }
    }
    storedContexts.removeAll(toRemove);

    // The surviving screens are recorded for error reports and logged with their count.
    HeyzapApplication.getAirbrakeParams().put("activity_stack", goodContexts.toString());
    Logger.log("Contexts", goodContexts.size(), goodContexts);
	}
	
	/**
	 * Sets a property sent along with the page-view analytics event.
	 * 
	 * @param prop
	 * @param val
	 */
	protected void setPageViewAnalyticsProperty(String prop, String val) {
	  // Created on first use; later calls with the same key replace the earlier value.
	  if (pageViewProperties == null) {
      pageViewProperties = new HashMap<String, String>();
    }
	  
	  pageViewProperties.put(prop, val);
	}

  /**
   * Default true; a subclass returns false to keep the notifications button off its action bar.
   */
  public boolean showNotificationButton() {
    return true;
  }
	
	/**
	 * Default true; returning false keeps the left section's views across resumes.
	 */
	public boolean clearSectionLeftOnResume() {
	  return true;
	}
	
	/**
	 * Returning false keeps the right section, and with it the menu button that was added once.
	 */
	public boolean clearSectionRightOnResume() {
	  return true;
	}

  /**
   * Finishes this screen, then every tracked screen still alive. This screen is in the list too,
   * because onCreate added it.
   */
  public void finishEverything() {
    finish();

    for (WeakReference<Context> ref : storedContexts) {
      Context context = ref.get();
      if (context != null && context instanceof Activity) {
        ((Activity) context).finish();
      }
    }
  }
  
  /**
   * Cancels pending REST requests made with this context and resets the action bar's loading count
   * before the framework tears the screen down.
   */
  public void onDestroy() {
	  HeyzapRestClient.cancelRequests(this);
	  ActionBarView.resetLoadingCount();

    super.onDestroy();
  }
	
	/**
	 * Recent likes are cleared on every login result, whether or not it succeeded.
	 * CurrentUser.isRegistered then decides completion or cancellation.
	 */
	public void loginFinished(int requestCode, int resultCode) {
	  StreamItem.clearRecentLikes();
		
		if (CurrentUser.isRegistered()) {
			onLoginComplete(requestCode, resultCode);
		} else {
			onLoginCancelled(requestCode);
		}
	}

	/**
	 * Every plain start runs as a result request with GENERIC_REQUEST so a FEED_DIRTY result can
	 * trigger a refresh. If that call throws a RuntimeException, the plain start is used instead.
	 */
	public void startActivity(Intent data) {
    try {
      startActivityForResult(data, GENERIC_REQUEST);
    } catch(RuntimeException e) {
      super.startActivity(data);
    }
  }
	
  /**
   * Starts an activity for a result and registers the listener, which receives
   * the result for the request code assigned here.
   * 
   * @param intent
   * @param listener
   */
  public void startActivityForResult(Intent intent, HeyzapActivityResultListener listener) {
    // The code is assigned and registered before starting, then incremented. For example, the
    // first call uses 98765 and the next uses 98766.
    listener.setRequestCode(currentRequestCode);
    registerActivityResultReceiver(listener);
    startActivityForResult(intent, currentRequestCode);
    currentRequestCode++;
  }
	
	/**
	 * With an override set, only a matching code counts as login; a 20 or 4842 result then gets no
	 * built-in handling. For example, with override 7, a result for code 20 does not call
	 * loginFinished.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (overrideLoginRequest != -1) {
				if (requestCode == overrideLoginRequest) {
					loginFinished(requestCode, resultCode);
				}
			} else if (requestCode == USER_SESSION_REQUEST) {
				loginFinished(requestCode, resultCode);
			} else if (requestCode == GENERIC_REQUEST) {
        // Refresh when the started activity reports a dirty feed
        if (resultCode == FEED_DIRTY) {
          onRefresh();
        }
      }

      // Checked apart from the branches above. A successful pick is decoded by ImageUtils from the
      // returned intent and handed to onImageChange.
      if (requestCode == imageRequestCode && resultCode == RESULT_OK) {
        Bitmap selectedImage = ImageUtils.getFromIntent(this, data);
        onImageChange(selectedImage, requestCode);
      }
		
			// Every receiver sees every result; HeyzapActivityResultListener drops codes that are
			// not its own.
			for (OnActivityResultListener r : activityResultReceivers) {
				r.onActivityResult(requestCode,  resultCode,  data);
			}
	}

  protected void onImageChange(Bitmap selectedImage, int requestCode) {

  }

  /**
	 * Register objects to receive onActivityResult callback
	 */
	public void registerActivityResultReceiver(OnActivityResultListener onActivityResultListener) {
		activityResultReceivers.add(onActivityResultListener);
	}

	/**
	 * Returns the first child of the content frame, which is the layout given to setContentView.
	 * It therefore needs setContentView first and a ViewGroup as the layout root.
	 */
	protected ViewGroup getRootView() {
		return (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
	}
	
	public void showHeaderBar() {
		showHeaderBar(true);
	}
	
	/**
	 * Inserted at index 0, so the bar sits above the content layout's existing children.
	 */
	public void showHeaderBarWithShadow() {
		actionBarView = new ActionBarView(this, true);
		getRootView().addView(actionBarView, 0);
	}
	
	/**
	 * Also stores whether the logo click in onLogoClick navigates.
	 */
	public void showHeaderBar(Boolean isClickable) {
	  isLogoClickable = isClickable;
	  actionBarView = new ActionBarView(this, false);
	  getRootView().addView(actionBarView, 0);
	}

  public ActionBarView getHeyzapActionBar() {
    return actionBarView;
  }
	
	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing CheckinHub to the front and closes the screens
	 * above it. The start goes through the overridden startActivity.
	 */
	public void onLogoClick(View view) {
	  if (isLogoClickable) {
      Intent i = new Intent(this, CheckinHub.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(i);
	  }
	}
	
	public void showTitleBar() {
		showTitleBar(null);
	}
	
	/**
	 * Any title or error bar is removed first, so only one occupies index 1, just below the action
	 * bar at index 0. The title is set after inflation so setTitle finds the custom text view.
	 */
	public void showTitleBar(CharSequence title) {
		hideTitleBar();
		hideErrorBar();
		
		getRootView().addView(
			getLayoutInflater().inflate(R.layout.custom_titlebar, null),
			1
		);
		
		if (title != null) {
			setTitle(title);
		}
	}
	
	public void hideTitleBar() {
		View titlebar = findViewById(R.id.titlebar);
		if (titlebar != null) {
			getRootView().removeView(titlebar);
		}
	}
	
	public void showErrorBar() {
		showErrorBar(null);
	}
	
	/**
	 * Uses the same slot as the title bar, so showing one replaces the other.
	 */
	public void showErrorBar(CharSequence title) {
		hideTitleBar();
		hideErrorBar();
		
		getRootView().addView(
			getLayoutInflater().inflate(R.layout.custom_errorbar, null),
			1
		);
		
		if (title != null) {
			setTitle(title);
		}
	}
	
	public void hideErrorBar() {
		View errorbar = findViewById(R.id.errorbar);
		if (errorbar != null) {
			getRootView().removeView(errorbar);
		}
	}
	
	/**
	 * Listeners are notified on every call, even when the value has not changed.
	 */
	public static void setIsConnected(boolean conn) {
		isConnected = conn;
		for (Callback<Boolean> listener : connectivityListeners) {
			listener.call(isConnected);
		}
	}
	
	/**
	 * Previous names shift only when the class changes, while the current analytics name is
	 * refreshed on every call. For example, going from screen A to screen B makes A's name the
	 * previous one; resuming B again leaves it unchanged.
	 */
	public static void updateAnalyticsStack() {
		if (currentHeyzapActivity != null) {
			if (!Utils.getClassName(currentHeyzapActivity).equals(currentClassName)) {
				previousAnalyticsName = currentAnalyticsName;
				previousClassName = currentClassName;
				currentClassName = Utils.getClassName(currentHeyzapActivity);
			}
			
			currentAnalyticsName = currentHeyzapActivity.getAnalyticsName();
		}
	}
	
	public static String getPreviousActivityAnalyticsName() {
		updateAnalyticsStack();
		return previousAnalyticsName;
	}
	
	public static String getCurrentActivityAnalyticsName() {
		updateAnalyticsStack();
		return currentAnalyticsName;
	}
	
	public void setAnalyticsName(String name) {
		this.analyticsName = name;
		updateAnalyticsStack();
	}
	
	/**
	 * An explicit name wins. Otherwise keywords in the lower-cased title are checked in order,
	 * with the class name as fallback. For example, the title "Friends Playing Now" gives
	 * "players".
	 */
	public String getAnalyticsName() {
		String _analyticsName = "";
		
		if (this.analyticsName != null) {
			_analyticsName = this.analyticsName;
		} else {
			CharSequence titleBar = getHeyzapTitle();
			String title = titleBar.toString().toLowerCase();
			_analyticsName = Utils.getClassName(this);
			
			if (title.contains("followers")) {
				_analyticsName = "followers";
			}
			else if (title.contains("following") || title.contains("you follow") || title.contains("follows")) {
				_analyticsName = "follows";
			}
			else if (title.contains("playing")) {
				_analyticsName = "players";
			}
			else if (title.contains("suggest")) {
				_analyticsName = "suggestions";
			}
		}
				
		return _analyticsName;
	}
	
	/**
	 * Writes to the custom title bar's text when one is shown; otherwise it sets the window title.
	 */
	public void setTitle(CharSequence title) {
		TextView customTitle = (TextView)findViewById(R.id.titlebar_text);
		if (customTitle != null) {
			customTitle.setText(title);
		} else {
			super.setTitle(title);
		}
	}
	
	public CharSequence getHeyzapTitle() {
		// Analytics asks from other threads too: before setContentView there is no title to read,
		// and findViewById would build the window's views there, racing the UI thread.
		TextView customTitle = getWindow().peekDecorView() == null ? null : (TextView)findViewById(R.id.titlebar_text);
		if (customTitle != null) {
			return customTitle.getText();
		} else {
			return super.getTitle();
		}
	}
	
	public void setAllowDialogs(boolean allow) {
		showQueuedDialogs = allow;
	}
	
	/**
	 * On success the response updates the current user, recent likes and cookies are cleared, a
	 * toast confirms, and onLogoutComplete runs.
	 */
	public void logout() {		
		HeyzapRestClient.post(this, "logout",
			new HeyzapResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
          CurrentUser.setFromJson(response);
          
  				StreamItem.clearRecentLikes();
  				SDKCookies.clearCookies(HeyzapActivity.this);
  				
  				Toast.makeText(HeyzapActivity.this, "Logged out!", Toast.LENGTH_LONG).show();
  				onLogoutComplete();
        }
      }.setLoadingText(this, "Logging out...")
		);
	}
	
	public void onLogin(View button) {
		login("Login or Signup to add friends");
	}
	
	/**
	 * Uses USER_SESSION_REQUEST, which onActivityResult handles only while no override code is
	 * set.
	 */
	public void login(String cta) {
		Intent i = new Intent(this, LoginSignupSplash.class);
		i.putExtra("cta", cta);
		startActivityForResult(i, USER_SESSION_REQUEST);
	}
	
	public void login(int requestCode, String cta) {
		login(requestCode, cta, false);
	}
	
	/**
	 * The override is stored before starting, so the result for requestCode is routed to
	 * loginFinished.
	 */
	public void login(int requestCode, String cta, boolean isPostViral) {
		overrideLoginRequest = requestCode;
		Intent i = new Intent(this, LoginSignupSplash.class);
		i.putExtra("postViral", isPostViral);
		i.putExtra("cta", cta);
		startActivityForResult(i, requestCode);
	}
	
	public void onAddFriends() {
		onAddFriends(null);
	}
	
	/**
	 * ADD_FRIENDS has no built-in branch in onActivityResult; only registered receivers see its
	 * result.
	 */
	public void onAddFriends(View button) {
		Intent i = new Intent(this, AddFriends.class);
		
		startActivityForResult(i, ADD_FRIENDS);
	}
	
	/**
	 * The email from ContactCache is added only when one is known; the message is sent as typed,
	 * even when empty.
	 */
	public void onSendFeedback()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Heyzap Feedback");
		alert.setMessage("Let us know what you think about Heyzap!");
		
		Logger.log("Feedback email", ContactCache.getEmailAddress());
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		
		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				HeyzapRequestParams params = new HeyzapRequestParams();
				params.put("message", input.getText().toString());
				if (ContactCache.getEmailAddress() != null) {
					params.put("email", ContactCache.getEmailAddress());
				}
				HeyzapRestClient.post(HeyzapActivity.this, "send_feedback", params,
					new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
              new Toast(HeyzapActivity.this);
              Toast.makeText(HeyzapActivity.this, "Thank You!", Toast.LENGTH_SHORT).show();
            }
          }
				);
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		
		alert.show();
	}
	
	public void onUserPreferences(View view) {
		onUserPreferences();
	}
	
	/**
	 * Goes through the overridden startActivity, so it returns a GENERIC_REQUEST result.
	 */
	public void onUserPreferences() {
		startActivity(new Intent(this, UserPreferences.class));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * Gives subclasses that override onPrepareOptionsMenu the framework behaviour without this
   * class's menu rebuild.
   */
  public boolean basePrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  /**
   * A null cursor fails here with an explicit IllegalStateException instead of being passed to the
   * framework.
   */
  public void startManagingCursor(Cursor c) {
    if (c == null) {
      throw new IllegalStateException("cannot manage cursor: cursor == null");
    } else {
      super.startManagingCursor(c);
    }
  }

	/**
	 * The menu is cleared and rebuilt on every prepare, so it always follows the current
	 * getMenuOptions value.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    
    int options = getMenuOptions();
    
		// A > 0 test works because every flag is positive and far below the sign bit; the largest
		// is 262144.
		if ((options & MENU_LOGOUT) > 0) {
			menu.add(Menu.NONE, MENU_LOGOUT, MENU_LOGOUT, "Logout").setIcon(R.drawable.ic_menu_logout);
		}
		
		if ((options & MENU_LOGIN) > 0) {
			menu.add(Menu.NONE, MENU_LOGIN, MENU_LOGIN, "Login").setIcon(R.drawable.ic_menu_logout);	
		}
					
		if ((options & MENU_UNFOLLOW) > 0) {
			menu.add(Menu.NONE, MENU_UNFOLLOW, MENU_UNFOLLOW, unfollow_text).setIcon(R.drawable.unfollow);	
		}
    if ((options & MENU_FOLLOW) > 0) {
			menu.add(Menu.NONE, MENU_FOLLOW, MENU_FOLLOW, follow_text).setIcon(R.drawable.ic_add_friends);
    }
    if ((options & MENU_DELETE) > 0) {
			menu.add(Menu.NONE, MENU_DELETE, MENU_DELETE, delete_text).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }
		
		if ((options & MENU_REFRESH) > 0) {
			menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, "Refresh").setIcon(R.drawable.ic_menu_refresh);	
		}
		
		if ((options & MENU_ADD_FRIENDS) > 0) {
			menu.add(Menu.NONE, MENU_ADD_FRIENDS, MENU_ADD_FRIENDS, "Add Friends").setIcon(R.drawable.friends_tab_icon);	
		}
		
		if ((options & MENU_SEND_FEEDBACK) > 0) {
			menu.add(Menu.NONE, MENU_SEND_FEEDBACK, MENU_SEND_FEEDBACK, "App Feedback").setIcon(R.drawable.tip);
		}
		
		if ((options & MENU_USER_PREFS) > 0) {
			menu.add(Menu.NONE, MENU_USER_PREFS, MENU_USER_PREFS, "Preferences").setIcon(android.R.drawable.ic_menu_preferences);
		}
		
		if ((options & MENU_FORGOTTEN_PASSWORD) > 0) {
			menu.add(Menu.NONE, MENU_FORGOTTEN_PASSWORD, MENU_FORGOTTEN_PASSWORD, "Forgot your password?").setIcon(android.R.drawable.ic_lock_lock);
		}
		
		if ((options & MENU_SEARCH) > 0) {
			menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, "Search").setIcon(android.R.drawable.ic_menu_search);
		}
    
    if ((options & MENU_REPORT_USER) > 0) {
			menu.add(Menu.NONE, MENU_REPORT_USER, MENU_REPORT_USER, "Report User").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
    
    if ((options & MENU_REPORT_STREAM_ITEM) > 0) {
      menu.add(Menu.NONE, MENU_REPORT_STREAM_ITEM, MENU_REPORT_STREAM_ITEM, "Report This").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }
    
    if ((options & MENU_REMOVE_FOLLOWER) > 0) {
      menu.add(Menu.NONE, MENU_REMOVE_FOLLOWER, MENU_REMOVE_FOLLOWER, "Remove as Follower").setIcon(android.R.drawable.ic_menu_revert);
    }
    
    if ((options & MENU_UNSUBSCRIBE) > 0) {
			menu.add(Menu.NONE, MENU_UNSUBSCRIBE, MENU_UNSUBSCRIBE, "Unsubscribe").setIcon(R.drawable.ic_menu_clear_playlist);	
		}
    
    if ((options & MENU_SUBSCRIBE) > 0) {
			menu.add(Menu.NONE, MENU_SUBSCRIBE, MENU_SUBSCRIBE, "Subscribe").setIcon(android.R.drawable.ic_menu_view);	
		}
    
    if ((options & MENU_ENABLE_PLAY_NOTIF) > 0) {
			menu.add(Menu.NONE, MENU_ENABLE_PLAY_NOTIF, MENU_ENABLE_PLAY_NOTIF, "Enable 'Play Games' Notification").setIcon(android.R.drawable.ic_menu_add);	
		}
    
    if ((options & MENU_DISABLE_PLAY_NOTIF) > 0) {
			menu.add(Menu.NONE, MENU_DISABLE_PLAY_NOTIF, MENU_DISABLE_PLAY_NOTIF, "Disable 'Play Games' Notification").setIcon(android.R.drawable.ic_menu_close_clear_cancel);	
		}
    
    if ((options & MENU_GAME_UNINSTALL) > 0) {
			menu.add(Menu.NONE, MENU_GAME_UNINSTALL, MENU_GAME_UNINSTALL, "Uninstall Game").setIcon(android.R.drawable.ic_menu_close_clear_cancel);	
		}
		
	   super.onPrepareOptionsMenu(menu);
     return true;

  }
	
	/**
	 * Known ids go to their hook and return true; unknown ids are logged and passed to the
	 * framework.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_LOGOUT:
		    logout();
			break;
		case MENU_LOGIN:
		    login("Sign in to Heyzap!");
			break;
		case MENU_UNFOLLOW:
			onUnfollow();	
			break;
    case MENU_FOLLOW:
      onFollow();
      break;
    case MENU_DELETE:
      onDelete();
      break;
		case MENU_REFRESH:
			refresh();	
			break;
		case MENU_ADD_FRIENDS:
			onAddFriends();
			break;
		case MENU_FORGOTTEN_PASSWORD:
			onForgottenPassword();
			break;
		case MENU_SEND_FEEDBACK:
			onSendFeedback();
			break;
		case MENU_USER_PREFS:
			onUserPreferences();
			break;
		case MENU_SEARCH:
			onSearch();
			break;
		case MENU_REPORT_USER:
			onReportUser();
			break;
		case MENU_UNSUBSCRIBE:
			onUnsubscribe();
			break;
		case MENU_SUBSCRIBE:
			onSubscribe();
			break;
    case MENU_REMOVE_FOLLOWER:
      onRemoveFollower();
      break;
    case MENU_REPORT_STREAM_ITEM:
      onReportStreamItem();
      break;
    case MENU_ENABLE_PLAY_NOTIF:
      onEnablePlayNotification();
      break;
    case MENU_DISABLE_PLAY_NOTIF:
      onDisablePlayNotification();
      break;
    case MENU_GAME_UNINSTALL:
      onGameUninstall();
      break;
		default:
			Logger.log("NOTHING FOUND...");
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	private void onSearch()
	{
		Intent i = new Intent(this, GameSearch.class);
		startActivity(i);
	}
	
	/**
	 * Forces the soft keyboard open for the email field. Its click handler fires the success
	 * analytics event before validating the address.
	 */
	protected void onForgottenPassword()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Reset Password");
		alert.setMessage("Enter your email and we will email you a link to reset your password.");
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);
		Analytics.event("password-reset-shown");
		
		alert.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Analytics.event("password-reset-success");
			
			String email = input.getText().toString().trim();
			// Accepts only a non-empty address with no spaces that contains '@'. For example, "a
			// b@c" is rejected; a rejected address shows a toast and reopens this dialog.
			if (!email.equals("") && !email.contains(" ") && email.contains("@")) {
			    HeyzapRequestParams params = new HeyzapRequestParams();
			    params.put("email", email);
			    Logger.log(params);
			    
	    		HeyzapRestClient.post(HeyzapActivity.this, "forgot", params, 
				new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
              new Toast(HeyzapActivity.this);
              Toast.makeText(HeyzapActivity.this, "Password reset link sent!", Toast.LENGTH_SHORT).show();
            }
          }
    		);
			} else {
				Toast.makeText(HeyzapActivity.this, "That email didn't work!", Toast.LENGTH_SHORT).show();
				HeyzapActivity.this.onForgottenPassword();
			}
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});
		
		alert.show();
	}
	
	/**
	 * Null when no user is registered, so a later login shows up as a change in onResume.
	 */
	private void setCurrentUsername() {
	  currentUser = (CurrentUser.isRegistered() ? CurrentUser.get().getUsername() : null);
	}
	
	public void onLoggedInUserChange() {}
	
	public void onSoftBack() {
		finish();
	}
	
	/**
	 * Only one pick is tracked at a time; a second call replaces the remembered code.
	 */
	public void onGetImageFromGallery(int requestCode) {
	  imageRequestCode = requestCode;
	  
    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
    startActivityForResult(i, requestCode);
  }

  /**
   * Its request code is assigned by startActivityForResult(Intent, listener); it then answers only
   * results carrying that code.
   */
  public abstract static class HeyzapActivityResultListener implements OnActivityResultListener {
    private int requestCode;

    public void setRequestCode(int requestCode) {
      this.requestCode = requestCode;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results for other codes return false without calling the subclass method.
      return requestCode == this.requestCode ? onActivityResult(resultCode, data) : false;
    }

    public abstract boolean onActivityResult(int resultCode, Intent data);
  }
}
