/*
 * Bridges a WebView's JavaScript and native code. The page calls the public methods here to launch
 * screens, check installed games, issue REST GETs, report loading state and append log lines.
 * Native code answers through send, which builds a "javascript:Android.receive(callback, args...)"
 * URL and loads it into the HeyzapWebView taken from the WebFeedView2. Listener fields hold
 * callback names that the page registers, and objects set before their listener exists wait in
 * objectCacheQueue. isLoading arms a 20-second Handler timeout; if no later state change cancels
 * it, it shows the failed view and reports the recent JS log.
 */
package com.heyzap.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.activity.ActiveChatters;
import com.heyzap.android.activity.AddFriends;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.activity.StreamDetails;
import com.heyzap.android.activity.UserDetails;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.activity.Web;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Launchable;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.model.URLLaunchable;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.HeyzapWebView;
import com.heyzap.android.view.WebFeedView2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class JavascriptInterface {

  /**
   * Capacity of logQueue; log trims the tail so the queue never holds more than this many
   * messages, newest first.
   */
  private final static int LOG_QUEUE_SIZE = 50;
  /**
   * Delay in milliseconds (20 * 1000 = 20 seconds) between isLoading("true") and spinTimeout
   * firing, unless it is cancelled first.
   */
  private static final int SPIN_TIMEOUT_DURATION = 20 * 1000;

  /**
   * Set by isLoading to the opposite of the reported loading state and read back by isLoaded; it
   * stays false until the first isLoading call.
   */
  private boolean loaded = false;

  /**
   * The WebView is captured once here, so webFeedView must be non-null and must already own its
   * view; controlTopRightSpinner decides whether the loading-count methods reach the action bar.
   */
  public JavascriptInterface(Activity context, WebFeedView2 webFeedView, boolean controlTopRightSpinner) {
    super();
    this.controlTopRightSpinner = controlTopRightSpinner;
    this.context = context;
    this.webFeedView = webFeedView;
    this.webView = webFeedView.getWebView();
    logQueue = new LinkedList<String>();
    // Created on the constructing thread, so the timeout runnable posted to it runs on that
    // thread's Looper.
    spinTimer = new Handler();
    // Runs only if still posted 20 seconds after loading began; isLoading and showView remove it
    // whenever the state changes or a non-loading view is shown.
    spinTimeout = new Runnable() {
      @Override
      public void run() {
        showEmptyFailed();
        HeyzapRequestParams params = new HeyzapRequestParams();

        // Prefers the endpoint stored by setFeed, falls back to the view's source URL, and stays
        // an empty string when neither exists.
        String endpoint = "";
        if (JavascriptInterface.this.endpoint != null) {
          endpoint = JavascriptInterface.this.endpoint.toString();
        } else if (JavascriptInterface.this.webFeedView != null) {
          endpoint = JavascriptInterface.this.webFeedView.getSourceUrl();
        }

        Logger.log("JS spin timeout", "endpoint: ", endpoint);

        params.put("endpoint", endpoint);
        params.put("error-type", "java-timeout");


        // The analytics copy is taken before the JS log is added, so only the log_event post
        // carries most_recent_js_messages.
        Analytics.event("web-view-no-connection", new HashMap<String, String>(params.toMap()));

        params.put("most_recent_js_messages", JavascriptInterface.this.getLog());

        HeyzapRestClient.post(context, "log_event", params);
      }
    };
  }

  /**
   * Used for toasts, intents, startActivity and runOnUiThread; most paths use it without a null
   * check.
   */
  Activity context;
  private WebFeedView2 webFeedView;
  private HeyzapWebView webView;
  /**
   * Names of JavaScript callbacks registered by the page; each one is passed as the first argument
   * to send when its event occurs.
   */
  private String objectListener;
  private String objectCache;
  private String feedChangeListener;
  /**
   * Map form of the feed's request params; setFeed sets it, and it is sent again whenever
   * feedChangeListener is registered.
   */
  private Object urlParams;
  /**
   * Typed as Object so send can serialize it directly; null means setFeed has not run, and
   * setFeedChangeListener then sends nothing.
   */
  private Object endpoint;
  /**
   * Four mutually exclusive state views; showView makes one of them VISIBLE and the others GONE,
   * and any may be null.
   */
  private View loadingView;
  private View notLoadingView;
  private View emptyFailedView;
  private View emptyLoadedView;
  private Runnable emptyStateListener;

  /**
   * Newest-first history of JS log messages; log and getLog synchronize on it.
   */
  private LinkedList<String> logQueue;
  /**
   * Objects passed to setObject while objectListener is null; setObjectListener drains them in
   * arrival order.
   */
  private Queue<String> objectCacheQueue = new LinkedList<String>();
  private String resumeListener;
  private String chatMessageReceivedListener;
  private String changeSearchFilterListener;
  private String reloadListener;
  private boolean controlTopRightSpinner;
  private String clearListener;
  private String isGameInstalledListener;
  private Handler spinTimer;
  private Runnable spinTimeout;

  public void init() {
  }

  public String loadData() {
    Toast.makeText(context, "called", Toast.LENGTH_SHORT).show();
    return "daaaaataaaaa\n";
  }

  public void alert(String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  public String megaString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 5; i++) {
      sb.append("daaaata\"aaa!!!\n");
    }
    return sb.toString();
  }

  /**
   * Takes in stringified JSON and dispatches.
   *
   * @param jModel             JSON model
   */
  public void startActivity(String type, String jModel) {
    // Set only by branches that open a details screen through Launchable.launchDetails at the end;
    // branches that start an intent themselves leave it null, and an unknown type does nothing.
    Launchable launchable = null;
    // Analytics properties for the row-click event; only stream_item adds a key (stream_type).
    HashMap<String, String> params = new HashMap<String, String>();

    try {
      // Malformed JSON or a missing required key throws JSONException, which is printed;
      // launchable then stays null, so nothing is launched.
      JSONObject jobj = new JSONObject(jModel);
      if (type.equals("web")) {
        Intent intent = new Intent();
        intent.putExtra("url", jobj.getString("url"));
        intent.putExtra("data", jobj.getString("data"));
        intent.putExtra("params", jobj.getString("params"));
        Class<?> intentClass = Web.class;
        intent.setClass(context, intentClass);
        context.startActivity(intent);
      } else if (type.equals("user")) {
        launchable = User.createOrUpdate(jobj);
      } else if (type.equals("active_game_chatters")) {
        Logger.log("active_game_chatters", jobj);
        Intent intent = new Intent(context, ActiveChatters.class);
        intent.putExtra("game", new Game(jobj.getString("game_package")));
        context.startActivity(intent);
      } else if (type.equals("game_package")) {
        Logger.log("going to game package");
        launchable = new Game(jobj.getString("game_package"));
      } else if (type.equals("game")) {
        launchable = Game.createOrUpdate(jobj);
      } else if (type.equals("stream_item")) {
        launchable = StreamItem.fromJSON(jobj);
        params.put("stream_type", jobj.getString("action"));
      } else if (type.equals("url")) {
        launchable = new URLLaunchable(jobj);
      } else if (type.equals("notification")) {
        // Each notification type first fills intent extras here, and the second if-chain below
        // picks the activity class, so a new type must be added to both.
        String notificationType = jobj.getString("type");
        Intent intent = new Intent();

        boolean streamDetailsType = false;

        if (notificationType.equals("follow")) {
          intent.putExtra("user", User.createOrUpdate(jobj.getJSONObject("from_user")));
        } else if (notificationType.equals("grouped_follow")) {

          String title = "People You Follow";
          Bundle params2 = new Bundle();
          // CurrentUser.get() must return a user here, because its username becomes for_username
          // in the following-feed params.
          params2.putString("for_username", CurrentUser.get().getUsername());

          intent.putExtra("sourceUrl", "get_following");
          intent.putExtra("streamObjectName", "following");
          intent.putExtra("title", title);
          intent.putExtra("params", params2);


        } else if (notificationType.equals("test")) {
          intent.putExtra("user", CurrentUser.get());
        } else if (notificationType.equals("invite_friends")) {
          intent.putExtra("from", "notification");
        } else if (notificationType.equals("boss")) {
          intent.putExtra("game", Game.createOrUpdate(jobj.getJSONObject("data").getJSONObject("game")));
        } else if (notificationType.equals("pm")) {
          intent.putExtra("conversationId", jobj.getJSONObject("data").getString("conversation_id"));
          intent.putExtra("otherUser", User.createOrUpdate(jobj.getJSONObject("data").getJSONObject("other_user")));
        } else if (notificationType.equals("never_registered")) {
          intent.putExtra("tab", "you_tab");
        } else if (notificationType.equals("no_checkins")) {
          intent.putExtra("tab", "play_tab");
        } else if (notificationType.equals("stale_login")) {
          intent.putExtra("tab", "games_tab");
          intent.putExtra("subtab", "Suggested");
        } else if (notificationType.equals("few_badges")) {
          // An unregistered user gets no user extra; the class chain below sends that case to
          // UserDetails instead of Badges.
          if (CurrentUser.isRegistered()) {
            intent.putExtra("user", CurrentUser.get());
          }
        } else if (notificationType.equals("no_friends") || notificationType.equals("boring_friends")) {

          WebFeedViewParams params3 = new WebFeedViewParams();
          params3.endpoint = "get_suggested_users";
          params3.emptyText = "We don't have any suggestions for you yet. Check in and play a few games and try again later!";
          params3.streamObjectName = "suggestions";
          params3.feedletteClass = UserFeedlette.class;

          intent.putExtra("title", "Your Friend Suggestions");
          intent.putExtra("webFeedViewParams", params3);
        } else {
          // An unrecognised notification type opens StreamDetails only when data.stream_item_id is
          // positive; an id of 0 or below returns without launching anything.
          if (jobj.getJSONObject("data").optInt("stream_item_id") > 0) {
            intent.putExtra("streamId", jobj.getJSONObject("data").getInt("stream_item_id"));
            streamDetailsType = true;
          } else {
            return;
          }
        }

        if (intent != null) {
          HashMap<String, String> props = new HashMap<String, String>();
          props.put("notification_type", notificationType);

          // streamDetailsType is set only by the fallback branch, and each named type matches at
          // most one of the checks below, so at most one assignment applies.
          Class<?> intentClass = null;

          if (streamDetailsType) {
            intentClass = StreamDetails.class;
          }

          if (notificationType.equals("follow")) {
            intentClass = UserDetails.class;
          }

          if (notificationType.equals("grouped_follow")) {
            intentClass = UserFeed.class;
          }

          if (notificationType.equals("test")) {
            intentClass = UserDetails.class;
          }

          if (notificationType.equals("invite_friends")) {
            intentClass = AddFriends.class;
          }

          if (notificationType.equals("boss")) {
            intentClass = GameDetails.class;
          }

          if (notificationType.equals("pm")) {
            intentClass = Messages.class;
          }

          if (notificationType.equals("never_registered")) {
            intentClass = CheckinHub.class;
          }

          if (notificationType.equals("no_friends")) {
            intentClass = BasicFeed.class;
          }

          if (notificationType.equals("no_checkins")) {
            intentClass = CheckinHub.class;
          }

          if (notificationType.equals("few_badges")) {
            if (CurrentUser.isRegistered()) {
              intentClass = Badges.class;
            } else {
              intentClass = UserDetails.class;
            }
          }

          if (notificationType.equals("stale_login")) {
            intentClass = CheckinHub.class;
          }

          if (notificationType.equals("boring_friends")) {
            intentClass = BasicFeed.class;
          }

          // The notification-click event is recorded only when a target class was found.
          if (intentClass != null) {
            Analytics.event("notification-click", props);
          }

          if (context != null) {
            intent.setClass(context, intentClass);
            context.startActivity(intent);
          }
        }

      } else if (type.equals("conversation")) {
        // open the conversation with the first user in the list who isn't the current user
        User user = null;

        // Stays null for unregistered users, so every entry in users then differs from it and
        // qualifies.
        String currentUsername = null;
        if (CurrentUser.isRegistered()) {
          currentUsername = CurrentUser.get().getUsername();
        }

        JSONArray jusers = jobj.getJSONArray("users");

        for (int i = 0; i < jusers.length(); ++i) {
          JSONObject juser = jusers.getJSONObject(i);
          if (!juser.getString("username").equals(currentUsername)) {
            user = User.createOrUpdate(juser);
          }
        }

        // If no entry qualified, for example when the array is empty, the method falls through and
        // launches nothing.
        if (user != null) {
          Intent intent = new Intent(context, Messages.class);
          intent.putExtra("otherUser", user);
          context.startActivity(intent);
          return;
        }
      }
    } catch (final JSONException e) {
      e.printStackTrace();
    }

    // Reached only by branches that did not return; the event name ends with the hosting
    // activity's class name from Utils.getClassName.
    if (launchable != null) {
      Analytics.event("row-item-clicked-" + Utils.getClassName(context), params);
      launchable.launchDetails(context);
    }
  }

  public void launchGame(String packageName) {
    Logger.log("(JS) launch game", packageName);
    Game g = new Game(packageName);

    // A game that is not installed opens its market page instead of launching.
    if (!g.isInstalled()) {
      g.launchMarketPage(context);
    } else {
      g.launch(context);
    }
  }

  public boolean isGameInstalled(String packageName) {
    Logger.log("(JS) is game installed", packageName);
    Game g = new Game(packageName);
    return g.isInstalled();
  }

  /**
   * Issues a GET on path with params parsed from paramsJsonString, then calls successCallback with
   * the response body or failureCallback with the string "error".
   */
  public void get(String path, String paramsJsonString, final String successCallback, final String failureCallback) {
    try {
      HeyzapResponseHandler handler = new HeyzapResponseHandler() {
        @Override
        public void onSuccess(String content) {
          try {
            JavascriptInterface.this.send(successCallback, content);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(Throwable e) {
          try {
            JavascriptInterface.this.send(failureCallback, "error");
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }
      };

      // The body is kept as a raw String, so send passes it to the page as a quoted JavaScript
      // string.
      handler.setParseJSON(false);
      // Invalid paramsJsonString throws before any request is made, and neither callback is
      // called.
      HeyzapRestClient.get(null, path, new HeyzapRequestParams(new JSONObject(paramsJsonString)), handler);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public void clear() {
    try {
      send(clearListener);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setClearListener(String callbackName) {
    this.clearListener = callbackName;
  }

  public void onResume() {
    if (resumeListener != null) {
      try {
        send(resumeListener);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setResumeListener(String callbackName) {
    resumeListener = callbackName;
  }

  public void setChatMessageReceivedListener(String callbackName) {
    chatMessageReceivedListener = callbackName;
  }

  public void sendChatMessage(String message) {
    if (chatMessageReceivedListener != null) {
      try {
        send(chatMessageReceivedListener, message);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setObjectListener(String callbackName) {
    // Once objectListener is set, each queued object is sent instead of being queued again, so the
    // loop ends when the queue is empty.
    objectListener = callbackName;
    // if another obj is cached, send it now
    String obj = objectCacheQueue.poll();
    while (obj != null) {
      setObject(obj);
      obj = objectCacheQueue.poll();
    }
  }

  public void setFeedChangeListener(String callbackName) {
    feedChangeListener = callbackName;
    // trigger callback to send the current endpoint & params
    if (endpoint != null) {
      try {
        send(feedChangeListener, endpoint, urlParams);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setFeed(String endpoint, HeyzapRequestParams heyzapRequestParams) {
    this.endpoint = endpoint;
    // Stored so that a later setFeedChangeListener can send the same feed; an existing listener is
    // notified immediately.
    urlParams = heyzapRequestParams.toMap();
    if (feedChangeListener != null) {
      try {
        Logger.log("feed changed", endpoint, urlParams);
        send(feedChangeListener, endpoint, urlParams);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sets an object that will be sent to the javascript via the callback receiver
   */
  public void setObject(String obj) {
    // Null objects are dropped and never queued.
    if (obj != null) {
      if (objectListener != null) {
        try {
          Logger.log("(JS) sending obj: " + obj);
          send(objectListener, obj);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        objectCacheQueue.add(obj);
      }
    }
  }

  public void send(String callback, Object ... values) throws JSONException {
    StringBuilder sb = new StringBuilder();
    // Builds the argument list: the callback name as a quoted JSON string, then each value from
    // valueToString, joined by ", ". For example, send("cb", "hi", 3) loads
    // javascript:Android.receive("cb", "hi", 3);.
    sb.append(JSONObject.quote(String.valueOf(callback)));
    for (int i = 0; i < values.length; i++) {
      Object value = values[i];
      String valueStr = valueToString(value);
      sb.append(", ");
      sb.append(valueStr);
    }

    String url = String.format("javascript:Android.receive(%s);", sb.toString());
    Logger.log(url);
    // Once the WebView is destroyed, calls are logged and then dropped.
    if (!webView.isDestroyed()) {
      Logger.log("(JS) about to webView.loadUrl", url);
      webView.loadUrl(url);
    }
  }

  // Serializes a value as a JSON literal for the javascript call
  public String valueToString(Object value) throws JSONException {
    // Turns values into JavaScript literals: null becomes "null", strings are quoted, numbers use
    // JSON form, maps become objects and collections become arrays; any other type falls back to
    // toString without quotes.
    if (value == null) {
      return "null";
    } else if (value instanceof JSONString) {
      return value.toString();
    } else if (value instanceof String) {
      return JSONObject.quote((String) value);
    } else if (value instanceof Number) {
      return JSONObject.numberToString((Number) value);
    } else if (value instanceof Map) {
      Map kvMap = (Map) value;
      return new JSONObject(kvMap).toString();
    } else if (value instanceof Collection) {
      Collection vCollec = (Collection) value;
      return new JSONArray(vCollec).toString();
    } else if (value.getClass().isArray()) {
      return new JSONArray(Arrays.asList(value)).toString();
    }
    return String.valueOf(value);
  }

  public void ready(String destCallback) {
    // Marks the feed view as loaded before replying to destCallback with {"version": "<SDK_INT>"},
    // the platform API level as a string.
    webFeedView.setHasLoaded(true);

    // raise it on the other end
    HashMap<String, String> opts = new HashMap<String, String>();
    opts.put("version", String.valueOf(Build.VERSION.SDK_INT));

    try {
      send(destCallback, opts);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void log(String msg) {
    Logger.log("JS Log", msg);
    synchronized (logQueue) {
      int size = logQueue.size();
      // remove the last entries in the queue to cap to the max
      if (size >= LOG_QUEUE_SIZE) {
        // Removes size - 49 tail entries, so after addFirst the queue holds exactly 50; for
        // example, a size of 50 removes one entry.
        for (int i = 0; i < (size - LOG_QUEUE_SIZE + 1); i++) {
          logQueue.removeLast();
        }
      }
      logQueue.addFirst(msg); // let's add at the front so we know how "recent" it is
    }
  }

  /**
   * @param maxCharsPerMsg
   *        -1 for no limit
   */
  public String getLog(int maxCharsPerMsg) {
    synchronized (logQueue) {

      StringBuilder s = new StringBuilder();
      for (int i = 0; i < logQueue.size(); i++) {
        // Double quotes become single quotes, so the output contains none; entries run newest
        // first as "[ msg ], ", including a trailing separator.
        String msg = logQueue.get(i).replace('"', '\'');
        s.append("[ ");
        // Zero or a negative value disables truncation.
        if (maxCharsPerMsg > 0) {
          s.append(msg.substring(0, Math.min(maxCharsPerMsg + 1, msg.length())));
        } else {
          s.append(msg);
        }
        s.append(" ]");
        s.append(", ");
      }
      return s.toString();
    }
  }

  public String getLog() {
    // No length limit; this is the form the spin timeout attaches to log_event.
    return getLog(-1);
  }

  /**
   * show combinations of loading views, based on whether or not we're loading. Views may be null and will be
   * ignored
   *
   * @return whether loading is in progress
   */
  public boolean isLoading(String str) {
    // Any string other than exactly "true" counts as not loading.
    boolean loading = str.equals("true");
    loaded = !loading;
    showView(loading ? loadingView : notLoadingView);

    // Any pending timeout is cancelled first, so repeated "true" calls restart the 20-second
    // window instead of stacking runnables.
    spinTimer.removeCallbacks(spinTimeout);
    if (loading) {
      spinTimer.postDelayed(spinTimeout, SPIN_TIMEOUT_DURATION);
    }
    return loading;
  }

  /**
   * @return whether the last reported state was not loading
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Shows the empty-failed view and notifies the empty state listener, if any
   */
  public void showEmptyFailed() {
    Logger.log("showEmptyFailed");
    // The failed view is not the loading view, so showView also cancels spinTimeout; the listener
    // is then posted to the UI thread.
    showView(emptyFailedView);

    if (emptyStateListener != null) {
      context.runOnUiThread(emptyStateListener);
    }
  }

  public void showEmptyLoaded() {
    Logger.log("showEmptyLoaded");
    showView(emptyLoadedView);
  }

  private void showView(final View shouldShow) {
    // A null view leaves all visibilities unchanged and does not cancel the timeout.
    if (shouldShow != null) {
      // Showing any view other than the loading view ends the loading window, so the timeout is
      // removed.
      if (shouldShow != loadingView) {
        spinTimer.removeCallbacks(spinTimeout);
      }

      // The visibility changes are posted to the UI thread, so this can be called from any thread;
      // the view fields are read when the runnable runs.
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          for (final View v : new View[] { loadingView, notLoadingView, emptyFailedView, emptyLoadedView }) {
            if (v != null) {
              v.setVisibility(v == shouldShow ? View.VISIBLE : View.GONE);
            }
          }
        }
      });
    }
  }

  public void setLoadingStateViews(View loadingView, View notLoadingView) {
    this.loadingView = loadingView;
    this.notLoadingView = notLoadingView;
  }

  public void setEmptyFailedView(View emptyFailedView) {
    this.emptyFailedView = emptyFailedView;
  }

  public void setEmptyLoadedView(View emptyLoadedView) {
    this.emptyLoadedView = emptyLoadedView;
  }

  public void setOnEmptyFailedListener(Runnable runnable) {
    emptyStateListener = runnable;
  }

  public void incrementLoadingCount() {
    // Changes the shared action-bar counter only when this bridge was built with
    // controlTopRightSpinner true; increments and decrements must be paired for the count to
    // return to zero.
    if (controlTopRightSpinner) {
      ActionBarView.incrementLoadingCount();
    }
  }

  public void decrementLoadingCount() {
    if (controlTopRightSpinner) {
      ActionBarView.decrementLoadingCount();
    }
  }

  public void reload() {
    // Does nothing until the page has registered a reload callback.
    if (reloadListener != null) {
      try {
        send(reloadListener);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setReloadListener(String callback) {
    reloadListener = callback;
  }

  public void setChangeSearchFilterListener(String callback) {
    Logger.log("(JS) setChangesearchFilterListner");
    changeSearchFilterListener = callback;
  }

  public void changeSearchFilter(String query) {
    if (changeSearchFilterListener != null) {
      Logger.log("(JS) trying changeSearchFilter");
      try {
        // The query reaches the page as a quoted JavaScript string argument.
        send(changeSearchFilterListener, query);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
