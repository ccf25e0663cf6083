/*
 * Polls a server endpoint for pending notifications and turns the JSON reply into Android
 * status-bar entries, keeping the posted ids in static lists so only a limited number stay
 * visible. checkNotifications sends the app's foreground and registration state plus the local
 * hour, and its async success handler passes the reply to processNotifications. When the app is in
 * the foreground with a registered user, the handler also forwards the first entry to CheckinHub
 * as a realtime event. Tapping an entry routes through NotificationProxy with the raw JSON
 * attached, while buildIntent maps a notification's type or action_uri to the screen it should
 * open.
 */
package com.heyzap.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.heyzap.android.activity.AddFriends;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.feedlette.UserFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class HeyzapNotification {
    
    /**
     * Callback type kept only through a weak reference by registerPMListener, so registering a
     * listener does not by itself keep it alive.
     */
    public abstract static class PMListener {
        public abstract boolean onMessageReceived(JSONObject data);
    }
    
    public static final String NOTIFICATION_RECEIVED = "heyzap_notification_received";
    /**
     * Single slot: registering a second listener replaces the first.
     */
    private static WeakReference<PMListener> pmListener = null;
    private static SharedPreferences.OnSharedPreferenceChangeListener firstLaunchPrefListener = null;
    /**
     * Fixed ids make each new post replace the previous entry instead of adding one.
     * processNotifications leaves both out of activeIds, so the display limit never cancels them.
     */
    private static final Integer MESSAGE_NOTIFICATION_ID = 1;
    private static final Integer GAME_OF_THE_DAY_NOTIFICATION_ID = 0;
    
    private static ArrayList<String> activeNotificationTypes = new ArrayList<String>();
    
    private static Random rn = new Random();
    
    /**
     * Ids of posted server notifications, oldest at index 0. processNotifications trims it to
     * display_num, and clearNotifications empties it.
     */
    private static ArrayList<Integer> activeIds = new ArrayList<Integer>();
    
    /**
     * Passes a null fromTimer, so the request carries no from_daily_timer parameter.
     */
    public static void checkNotifications(final Context context) {
        checkNotifications(context, null);
    }
    
    /**
     * processNotifications calls this on every successful response.
     */
    public static void updateLastChecked() {
        PrefsUtils.getPrefs().edit().putLong("notifications_last_checked", System.currentTimeMillis()).commit();
    }
    
    /**
     * On the very first call the stored value is 0. It seeds the store with now minus 12 hours
     * (43200 s * 1000 = 43,200,000 ms) but still returns 0, so only later calls see the seeded or
     * updated value.
     */
    public static long getLastChecked() {
        long lastChecked =  PrefsUtils.getPrefs().getLong("notifications_last_checked", 0);
        if (lastChecked == 0) {
            PrefsUtils.getPrefs().edit().putLong("notifications_last_checked", System.currentTimeMillis() - (43200 * 1000)).commit();
        }
        
        return lastChecked;
    }
    
    /**
     * The context parameter is "realtime" only when the app is in the foreground and the user is
     * registered, and "device" otherwise.
     */
    public static void checkNotifications(final Context context, String fromTimer) {
        Log.e("heyzap-notifications", "polling for new notifications..");
        
        HeyzapRequestParams params = new HeyzapRequestParams();
        final com.heyzap.android.model.Package heyzapPackage = new com.heyzap.android.model.Package("com.heyzap.android");
        if (heyzapPackage.isInForeground(context) && CurrentUser.isRegistered()) {
            params.put("context", "realtime");
        } else {
            params.put("context", "device");
        }
        params.put("local_hour", String.valueOf(Utils.localHour()));
        if (fromTimer != null) {
            params.put("from_daily_timer", fromTimer);
        }

        
        HeyzapRestClient.get(context, "get_notifications", params, new HeyzapResponseHandler() {
            public void onSuccess(JSONObject response) {
                processNotifications(response, context);
                // Foreground and registration are checked again here because they can change while
                // the request is in flight.
                if (heyzapPackage.isInForeground(context) && CurrentUser.isRegistered()) {
                    processRealtimeNotifications(response,context);
                }
            }
            
            public boolean suppressSpinner() {
                return true;
            }
        });
    }
    
    /**
     * Cancels every tracked id front to back, then the game-of-the-day entry. The message entry
     * (id 1) is left alone and is cleared by clearMessages.
     */
    public static void clearNotifications(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        context.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        
        while (!activeIds.isEmpty()) {
            Integer curr = activeIds.get(0);
            activeIds.remove(0);
            mNotificationManager.cancel(curr);
        }
        
        mNotificationManager.cancel(GAME_OF_THE_DAY_NOTIFICATION_ID);
    }
    
    public static void clearMessages(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        context.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
    }
    
    
    /**
     * Only the first element of notifications is forwarded. notification_count falls back to 0
     * when absent, and optInt gives 0 for a missing message_count. An empty array forwards
     * nothing.
     */
    private static void processRealtimeNotifications(JSONObject response, Context context) {
        try {
            JSONArray notifications = response.getJSONArray("notifications");

            if (notifications.length() > 0) {
                int notificationCount = 0;
                if (response.has("notification_count")) {
                    notificationCount = response.getInt("notification_count");
                }
                JSONObject notification = notifications.getJSONObject(0);

                CheckinHub.onReceivedRealtimeNotification(notification, notificationCount, response.optInt("message_count"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private static void processNotifications(JSONObject response, Context context) {
        // The timestamp is written before parsing, so even a malformed reply counts as a check.
        updateLastChecked();
        
        Log.e("heyzap-notifications", "got response: "+response.toString());
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        
        
        try {
            JSONArray notifications = response.getJSONArray("notifications");
            // Defaults to 1, so without display_num only the newest stacked server notification
            // stays visible.
            int display_num = 1;
            if (response.has("display_num")) {
                display_num = response.getInt("display_num");
            }

            
            Context applicationContext = context.getApplicationContext();
            int icon = R.drawable.icon_notification;
            for (int i = 0; i < notifications.length(); i++) {
                final JSONObject rawNotification = notifications.getJSONObject(i);
                final JSONObject data = rawNotification.optJSONObject("data");
                String type = rawNotification.getString("type");
                
                // A game_of_the_day entry whose data has the string rich_notification equal to
                // "true" is handed to GameOfDayNotification on a new thread. It skips the standard
                // post and is never added to activeIds.
                if (type.equals("game_of_the_day") && data.optString("rich_notification", "nottrue").equals("true")) {
                    Log.e("heyzap-notifications", "found rich notification "+data.toString());
                    new Thread(new Runnable() {
                        public void run() {
                            GameOfDayNotification.send(context, data);
                        }
                    }).start();
                } else {

                    // Plain game_of_the_day entries reuse id 0, so each replaces the last. Other
                    // types use the server's numeric id.
                    Integer notification_id = (type.equals("game_of_the_day")) ? GAME_OF_THE_DAY_NOTIFICATION_ID : rawNotification.getInt("id");
                    long when = System.currentTimeMillis();
                    CharSequence contentText = rawNotification.getString("message");

                    // Title and ticker both come from androidContentTitle and fall back to
                    // "Heyzap".
                    CharSequence contentTitle = (data != null && data.has("androidContentTitle")) ? data.getString("androidContentTitle") : "Heyzap";
                    CharSequence tickerText = (data != null && data.has("androidContentTitle")) ? data.getString("androidContentTitle") : "Heyzap";
                    Notification notification = new Notification(icon, tickerText, when);
                    
                    // Auto-cancel removes the entry on tap, but its id stays in activeIds until it
                    // is trimmed or cleared.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    if ((rawNotification.has("vibrate") && (Boolean) rawNotification.getBoolean("vibrate"))) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    // The value "default" selects the system sound, and any other string is parsed
                    // as a sound URI.
                    if (rawNotification.has("sound")) {
                        String soundUri = rawNotification.getString("sound");
                        if (soundUri.equals("default")){
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        } else {
                            notification.sound = Uri.parse(soundUri);
                        }
                        
                    }
                    if (rawNotification.has("lights") && (Boolean) rawNotification.getBoolean("lights")) {
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                    }


                    Intent notificationIntent = new Intent(context, NotificationProxy.class);
                    notificationIntent.putExtra("json_text", rawNotification.toString());
                    
                    // type was already required by getString above, so the "null" fallback is not
                    // reached for entries that get this far.
                    notificationIntent.putExtra("notification_type", rawNotification.optString("type", "null"));
                    
                    // The game package is added so the tap handler can target that game.
                    if (type.equals("game_of_the_day")) {
                        JSONObject game = data.getJSONObject("game");
                        String packageName =  game.getString("package");
                        notificationIntent.putExtra("game_package", packageName);
                    }
                    
                    // Extras do not tell PendingIntents apart, so the notification id as request
                    // code keeps each entry its own. FLAG_CANCEL_CURRENT makes a re-posted id carry
                    // its new extras rather than those of the earlier one.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, notification_id, notificationIntent, 
                            PendingIntent.FLAG_CANCEL_CURRENT);
 
                    notification.contentIntent = contentIntent;
                    notification.setLatestEventInfo(applicationContext, contentTitle, contentText, contentIntent);
                    mNotificationManager.notify(notification_id, notification);
                    // Ids 0 and 1 skip the stacking below. A server notification whose id is 1
                    // therefore also replaces the message entry.
                    if (notification_id.intValue() == GAME_OF_THE_DAY_NOTIFICATION_ID.intValue() || notification_id.intValue() == MESSAGE_NOTIFICATION_ID.intValue()) {
                        continue;
                    }
                    //Stack behavior.
                    activeIds.add(notification_id);
                    // Trims oldest first. Example with display_num 2: [5,7] plus 9 becomes
                    // [5,7,9], then 5 is removed and cancelled, leaving [7,9]. Re-posting 7 gives
                    // [7,9,7], the leading 7 is dropped but not cancelled because it is the entry
                    // just posted, leaving [9,7]. With display_num 0 the new id is dropped
                    // straight away yet stays shown.
                    while (activeIds.size() > display_num) {
                        Integer old_id = activeIds.get(0);
                        activeIds.remove(0);
                        if (old_id.intValue() != notification_id.intValue()) {
                            mNotificationManager.cancel(old_id);
                        }
                    }
                    
                }
            }

            // The action bar is refreshed only when at least one entry arrived.
            if (notifications.length() > 0) {
                ActionBarView.fetchNotifications();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Checks run in order and a later match overwrites an earlier one, so action_uri takes
     * precedence over every type-based choice. Unmatched types fall back to the notification list.
     * A JSONException thrown before any intent is built returns null, for example a missing type
     * or a game_of_the_day entry without game_package. One thrown after assignment returns that
     * intent without the flags.
     */
    static Intent buildIntent(JSONObject notification, Context context) {
        Intent intent = null;
        
        try {
            
            JSONObject data = notification.optJSONObject("data");
            String nType = notification.getString("type");
            
            
            
            if (nType.equals("pm")) {
                intent = new Intent(context, NotificationCenter.class);
                intent.putExtra("destination", "inbox");
            }

            if (nType.equals("never_registered")) {
                intent = new Intent(context, CheckinHub.class);
                intent.putExtra("tab", "you_tab");
            }
            
            
            if (nType.equals("no_checkins")){
                intent = new Intent(context, CheckinHub.class);
                intent.putExtra("tab", "play_tab");
            }
            
            if (nType.equals("invite_friends")){
                intent = new Intent(context, AddFriends.class);
            }
            if (nType.equals("few_badges")){
                // Unregistered users have no badges to show, so they go to the check-in hub's you
                // tab.
                if (CurrentUser.isRegistered()) { 
                    intent = new Intent(context, Badges.class);
                    intent.putExtra("user", CurrentUser.get());
                } else {
                    intent = new Intent(context, CheckinHub.class);
                    intent.putExtra("tab", "you_tab");
                }
            }
            
            // getString throws on a missing key instead of returning null, so that case ends in
            // the catch below.
            if (nType.equals("game_of_the_day") && data.getString("game_package") != null) {
                    com.heyzap.android.model.Package game = new com.heyzap.android.model.Package(data.getString("game_package"));
                    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(game.marketLink("game_of_the_day")));
            }
            
            if (notification.has("action_uri")){
                String actionUri = notification.getString("action_uri");
                // Any http or https URI is opened as a plain view intent.
                if (actionUri.startsWith("http")) {
                    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(notification.getString("action_uri")));

                } else if (actionUri.contains("launch_if_available")) {
                    intent = new Intent(Intent.ACTION_VIEW,Uri.parse(notification.getString("action_uri")));
                    Game game = Game.createOrUpdate(data.getJSONObject("game"));
                    intent.putExtra("game", game);
                }
            }
            
            
            if (intent == null) { //generic notification template 
                intent = new Intent(context, NotificationCenter.class);
                intent.putExtra("destination", "notifications");
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
        } catch (JSONException e) {
        }
        return intent;
    }
    
    
    public static void registerPMListener(PMListener l) {
        pmListener = new WeakReference<PMListener>(l);
    }
    /**
     * Clears the slot only if l is the listener currently held. A stale unregister after a newer
     * registration leaves the newer listener in place.
     */
    public static void unregisterPMListener(PMListener l) {
        if (pmListener == null) return;
        if (pmListener.get() == l) pmListener = null;
    }
    
    
    /**
     * Builds a BasicFeed intent that lists get_suggested_users results under the suggestions key,
     * rendered with UserFeedlette rows and showing the given empty text when none come back.
     */
    private static Intent getIntentSuggestedFriends(Context context) {
        WebFeedViewParams params  = new WebFeedViewParams();
        params.endpoint = "get_suggested_users";
        params.emptyText = "We don't have any suggestions for you yet. Check in and play a few games and try again later!";
        params.streamObjectName = "suggestions";
        params.feedletteClass = UserFeedlette.class;
        
        Intent intent = new Intent(context, BasicFeed.class);
        intent.putExtra("title", "Your Friend Suggestions");
        intent.putExtra("webFeedViewParams", params);
        return intent;
    }
    
}
