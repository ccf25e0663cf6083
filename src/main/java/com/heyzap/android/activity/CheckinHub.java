/*
 * Hosts the app's main five-tab screen and routes launch intents, deep-link URIs and realtime push
 * notifications to it. onCreate builds the tab indicators and adds one child activity per tab,
 * then passes its launch intent to onNewIntent. onNewIntent maps tab names or URI path segments to
 * a tab tag and selects that tab. The static activeHub weak reference is refreshed in each
 * onResume, so static entry points such as onReceivedRealtimeNotification,
 * hideRealtimeNotification and setCurrentTab reach whichever hub resumed last, and do nothing when
 * none is alive. onResume may also queue a rating dialog and fetch initial data, which can lead to
 * a Facebook re-authorization prompt whose result onActivityResult forwards.
 */
package com.heyzap.android.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.dialog.FacebookReauthDialog;
import com.heyzap.android.dialog.RateDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Notification;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ApplicationUpdater;
import com.heyzap.android.util.Callback;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.InitializationManager;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.NotificationTabIndicatorView;
import com.heyzap.android.view.TabIndicatorView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class CheckinHub extends TabActivity {
    /**
     * Tags given to the TabHost; onNewIntent can select every one of them except ACTIVITY_TAB.
     */
    public static final String ACTIVITY_TAB     = "friends_tab";
    public static final String GAMES_TAB        = "games_tab";
    public static final String PEOPLE_TAB       = "people_tab";
    public static final String PLAY_TAB         = "play_tab";
    public static final String PROFILE_TAB      = "you_tab";
    
    /**
     * Inclusive check-in count window, 20 through 25, in which onResume queues the rating dialog
     * for a registered user who has not seen it yet.
     */
    public static final int HAPPY_USER_CHECKIN_LIMIT = 20;
    public static final int HAPPY_USER_CHECKIN_MAX_LIMIT = 25;
    
    /**
     * Static, so once onCreate has shown the splash and cleared this flag, no later hub in the
     * same process shows it again.
     */
    public static boolean showSplash = true;
    
    // used to help loosely track which hub instance is the active one - everything is done statically,
    // even though there can be multiple hub activities in PROBABLY NOT insane situations.
    static WeakReference<CheckinHub> activeHub = null;
    
    /**
     * Created in onCreate and destroyed in onDestroy.
     */
    private ApplicationUpdater updater;
    private NotificationTabIndicatorView youTab;
    private TabIndicatorView lastTabAdded;
    

    public static GameTab currentGamesTab;
    
    /**
     * Package name from the latest intent's extras; when it is set, pressing back launches that
     * package before finishing.
     */
    private String currentGamePackage; 
    
    /**
     * Incremented for each realtime notification shown and reset to 0 when the banner is hidden.
     */
    public int numVisibleRealtimeNotifications = 0;
    /**
     * Created lazily inside the animation callback, which runs on the UI thread, so delayed hides
     * are posted to that thread's looper.
     */
    public Handler realTimeNotificationHideHandler = null;
    /**
     * Only the hide runnable stored here may hide the banner; storing a newer one makes earlier
     * pending runnables do nothing when they fire.
     */
    public Runnable currentRealTimeNotificationRunnable = null;
    
    /**
     * Non-null only between showing the re-auth dialog and the next activity result.
     */
    private FacebookReauthDialog facebookReauthDialog = null;
    
    @Override
    public void onBackPressed() {
        // Falls back to finish() when the default back handling throws IllegalStateException.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e){
            finish();
        }
    }
    
    /**
     * Delegates to receivedBroadcast; onPause unregisters it and tolerates the case where it was
     * never registered.
     */
    private BroadcastReceiver broadcastReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receivedBroadcast(intent);
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_hub);

        TabHost tabHost = getTabHost();
        // Each indicator takes the previous one's right divider here, and the next one's left
        // divider through setNextDivider below, which links neighbours. The first boolean is true
        // only for the first tab and the second only for the last.
        TabIndicatorView friendsTab = new TabIndicatorView(this, true, false, null, null, TabIndicatorView.TabType.ACTIVITY);
        TabIndicatorView gamesTab = new TabIndicatorView(this, false, false, friendsTab.getRightDivider(), null, TabIndicatorView.TabType.GAMES);
        TabIndicatorView playTab = new TabIndicatorView(this, false, false, gamesTab.getRightDivider(), null, TabIndicatorView.TabType.PLAY);
        TabIndicatorView peopleTab = new TabIndicatorView(this, false, false, playTab.getRightDivider(), null, TabIndicatorView.TabType.PEOPLE);
        youTab = new NotificationTabIndicatorView(this, false, true, peopleTab.getRightDivider(), null, TabIndicatorView.TabType.YOU);
        
        friendsTab.setNextDivider(gamesTab.getLeftDivider());
        gamesTab.setNextDivider(playTab.getLeftDivider());
        playTab.setNextDivider(peopleTab.getLeftDivider());
        peopleTab.setNextDivider(youTab.getLeftDivider());
        
        // Insertion order fixes the tab positions; each tab hosts its own activity, started from
        // an explicit intent.
        addTabToHost(tabHost, CheckinHub.ACTIVITY_TAB,  friendsTab,  FriendsTab.class);
        addTabToHost(tabHost, CheckinHub.GAMES_TAB,     gamesTab,    GameTab.class);
        addTabToHost(tabHost, CheckinHub.PLAY_TAB,      playTab,     PlayTab.class);
        addTabToHost(tabHost, CheckinHub.PEOPLE_TAB,    peopleTab,   PeopleTab.class);
        addTabToHost(tabHost, CheckinHub.PROFILE_TAB,   youTab,   YouTab.class);


        // Sends the launch intent through the same logic as later intents, so a cold start can
        // open a given tab or subtab.
        onNewIntent(getIntent());
        
        updater = new ApplicationUpdater(this);

        // A weak reference, so this registry does not keep a finished hub alive.
        HeyzapActivity.storedContexts.add(new WeakReference<Context>(this));
        
        SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Hides the soft keyboard again whenever the search dialog closes.
        manager.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
                Logger.log("dismissing");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN 
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
        
        /* show splash screen only the first time
         * 
         * newuser: We don't care about bringing registered users to the splash screen. 
         * When someone opens the app, they intentionally click the app icon. 
         * We shouldn't be taking them back to a landing page to "learn more about Heyzap".
         * Unregistered users, we're giving a login/signup or exit options.
         * 
         */
        if(!CurrentUser.isRegistered() && CheckinHub.showSplash) {
            // An unregistered user on the first launch in this process goes to the login/signup
            // splash. The extras ask it to continue to the play tab, and this hub finishes.
            Analytics.event("on-load-login-splash-shown");
            Intent intent = new Intent(this, LoginSignupSplash.class);
            intent.putExtra("new_user", true);
            intent.putExtra("goto_play_tab", true);
            intent.putExtra("from_initial_load", true);
            startActivity(intent);
            CheckinHub.showSplash = false; //never show this again!
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Initialization loads each time the hub starts. The analytics session calls go through
        // postAsync, so they run apart from this lifecycle callback.
        InitializationManager.load();
        HeyzapApplication.postAsync(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.setCaptureUncaughtExceptions(false);
                FlurryAgent.setLogEnabled(false);
                FlurryAgent.onStartSession(CheckinHub.this, "YOUR_FLURRY_API_KEY");
            }
        });
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The session end is posted the same way, pairing with the start in onStart.
        HeyzapApplication.postAsync(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.onEndSession(CheckinHub.this);
            }
        });
    }
    
    
    
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            Logger.log("DETECT98 no intent");
        } else {
            Logger.log("DETECT98 intent!", intent);
            if (intent.getExtras() != null)
                Logger.log("DETECT98 ", intent.getExtras().getString("tab"), intent.getExtras().getString("subtab"));
            String target = null;
            String subtab = null;
            String source = null;
            Boolean changeTab = false;
            // Extras are read first. currentGamePackage is overwritten by every intent that has
            // extras, and becomes null when packageName is absent.
            Bundle b = intent.getExtras();

            if (b != null) {
                currentGamePackage = b.getString("packageName");
                if (b.containsKey("tab"))
                    target = b.getString("tab");
                if (b.containsKey("subtab"))
                    subtab = b.getString("subtab");
                if (b.containsKey("source"))
                    source = b.getString("source");
            }
            // A data URI overrides the extras. One path segment names the tab, two name the tab
            // and subtab, and any other count clears both, so no tab is switched. For example,
            // /games/top gives target games and subtab top.
            if (intent.getData() != null) {
                List<String> pathSegments = intent.getData().getPathSegments();
                
                if (pathSegments.size() == 1) {
                    target = intent.getData().getLastPathSegment();
                    subtab = null;
                } else if (pathSegments.size() == 2) {
                    target = pathSegments.get(0);
                    subtab = intent.getData().getLastPathSegment();
                } else {
                    target = subtab = null;
                }
            }
            
            String tabName = null;
            // Both the tag and a short alias are accepted. An unrecognised target leaves tabName
            // null and keeps the current tab.
            if (target != null) {
                if (target.equals("games_tab") || target.equals("games")) {
                    tabName = GAMES_TAB;
                } else if (target.equals("play_tab") || target.equals("play")) {
                    tabName = PLAY_TAB;
                } else if (target.equals("people_tab") || target.equals("people")) {
                    tabName = PEOPLE_TAB;
                } else if (target.equals("you_tab") || target.equals("profile_tab") || target.equals("profile")) {
                    tabName = PROFILE_TAB;
                }
            }
            
            if (tabName != null) {
                // GameTab may not be resumed yet, so the subtab goes through a one-shot
                // afterResume callback that sets the feed source and then removes itself.
                if (tabName.equals(GAMES_TAB) && (subtab != null) && (subtab.length() > 0)) {
                    final String localSubtab = subtab;
                    GameTab.afterResume.add(new Callback<GameTab>() {
                        @Override
                        public void call(GameTab me) {
                            me.setFeedSource(localSubtab);
                            GameTab.afterResume.remove(this);
                        }
                    });
                }
                // The source is stored statically on PlayTab; only the ongoing-play notification
                // source is also logged as an analytics event.
                if (tabName.equals(PLAY_TAB) && (source != null)) {
                    PlayTab.source = source;
                    if (source.equals("OngoingPlayNotification")) {
                        Logger.log("from android play"); 
                        Analytics.event("play-tab-from-play-notification");

                    }
                }
                
                getTabHost().setCurrentTabByTag(tabName);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registers this hub's action bar as the visible one on every resume.
        ActionBarView.setVisibleActionBarView(((ActionBarView) findViewById(R.id.action_bar)));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        //the user is registered, they've checked in between 20 and 25 times, AND haven't rated before, present the dialog
        if(CurrentUser.isRegistered() && CurrentUser.get().getCheckinsCount() >= HAPPY_USER_CHECKIN_LIMIT 
                && CurrentUser.get().getCheckinsCount() <= HAPPY_USER_CHECKIN_MAX_LIMIT 
                && !CurrentUser.get().hasSeenRateDialog()) {
            // Only a builder is queued here; DialogQueue supplies the context when it builds the
            // dialog.
            DialogQueue.instance().addUnlessPresent(new DialogQueue.FutureDialog() {     
                    public Dialog build(Context context) {
                        return new RateDialog(context);
                    }
            });    
        }

        // Runs on every resume. A response containing profile replaces the cached user. A loaded
        // user then extends its Facebook token. A facebook_auth_message leads to the rate-limited
        // re-auth prompt.
        HeyzapRestClient.get(HeyzapApplication.getContext(), "get_initial_data", null, new HeyzapResponseHandler() {
            @Override
            public void onSuccess(JSONObject jobj) {
                if (jobj.has("profile")) {
                    CurrentUser.setFromJson(jobj);
                }
                
                if(CurrentUser.get() != null && CurrentUser.loaded()){
                    CurrentUser.get().extendFacebookAccessToken();
                }
                
                if (jobj.has("facebook_auth_message")) {
                    requestFacebookAuthWithMessage(jobj.optString("facebook_auth_message", "Please log in with Facebook to enable cool social features!"));
                }
            }
        });

        // Set last so static callbacks target the most recently resumed hub; being weak, it does
        // not hold the hub after destruction.
        activeHub = new WeakReference<CheckinHub>(this);
    }

    public void onLogoClick(View v) {
    }
    
    public void onPause(){
        super.onPause();
        try {
            unregisterReceiver(this.broadcastReceiver);
        } catch (java.lang.IllegalArgumentException e) {
            // The receiver wasn't registered.
        }
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back launches the package that opened the hub, clears it so it launches only once,
        // finishes, and still passes the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentGamePackage != null) {
                new com.heyzap.android.model.Package(currentGamePackage).launch(this);
                currentGamePackage = null;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Stops the updater created in onCreate before the activity is torn down.
        updater.destroy();
        super.onDestroy();
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // Fails at once with a clear message instead of handing null to the framework.
        if (c == null) { throw new IllegalStateException("cannot manage cursor: cursor == null"); }
        super.startManagingCursor(c);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result of the Facebook login flow to the dialog that started it, then drops
        // the reference so a later, unrelated result is not forwarded.
        if (this.facebookReauthDialog != null) {
            this.facebookReauthDialog.authorizeCallback(requestCode, resultCode, data);
            this.facebookReauthDialog = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // Asks again at most once every 30 days
    protected void requestFacebookAuthWithMessage(String message) {
        SharedPreferences prefs = PrefsUtils.getPrefs("facebook");
        
        // The default of 0 makes the first request always pass the check below.
        long lastRequestedAt = prefs.getLong("reauth_requested_at", 0);
        // The L suffix keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, above
        // the int maximum of 2,147,483,647.
        long reauthIntervalMillis = 30L * 24 * 60 * 60 * 1000;
        
        if (lastRequestedAt < System.currentTimeMillis() - reauthIntervalMillis) {
            // The timestamp is saved before the dialog shows, so even a dismissed dialog starts
            // the 30-day wait.
            PrefsUtils.asyncCommit(prefs.edit().putLong("reauth_requested_at", System.currentTimeMillis()));
            this.facebookReauthDialog = new FacebookReauthDialog(this, message);
            this.facebookReauthDialog.show();
        }
        
    }
    
    /* This method is called if a new realtime notification is received.
     * It shows the notification on the current activity, and parses the notification content 
     * into something we can output.
     */
    public static void onReceivedRealtimeNotification(JSONObject dataJson, int notifications, int messages) {
        // Ignored unless the user is registered and a hub is still alive. The counter and the
        // vibration happen on the calling thread, while all view changes are posted to the UI
        // thread.
        if(CurrentUser.isRegistered() && activeHub != null && activeHub.get() != null){ 
            try {
                final CheckinHub context = activeHub.get();
                context.numVisibleRealtimeNotifications++;
                // Parsing can throw JSONException, which is caught below, and then nothing is
                // displayed.
                final Notification notification = new Notification(dataJson);
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
                
                Runnable showView = new Runnable() {
                    @Override
                    public void run() {
                        ActionBarView.setNotificationCount(notifications);
                        NotificationCenter.saveCounts(notifications, messages);
                        
                        final String message = notification.getMessage();
                        final LinearLayout notificationLayout = ((LinearLayout)context.findViewById(R.id.realtime_notification));
                        // Both the banner and its text view are looked up in the hub's layout; if
                        // either is missing, nothing is shown or animated.
                        if (notificationLayout != null) {
                            HeyzapTextView notificationText = (HeyzapTextView)context.findViewById(R.id.notification_text);
                            if (notificationText != null) {
                                notificationText.setText(message);
                                notificationLayout.setVisibility(View.VISIBLE);
                                // Slides the banner up 200 pixels into place over 500 ms.
                                TranslateAnimation animate = new TranslateAnimation(0,0,200,0);
                                animate.setDuration(500);
                                animate.setFillAfter(false);
                                animate.setAnimationListener(new AnimationListener() {
                                    public void onAnimationEnd(Animation arg0) {
                                        // After the slide ends, a new hide runnable replaces the
                                        // current one and is posted 15 seconds out. If a second
                                        // notification arrives first, the earlier runnable sees it
                                        // is no longer current and does nothing, so the banner
                                        // stays for 15 s after the latest one.
                                        context.currentRealTimeNotificationRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (this == activeHub.get().currentRealTimeNotificationRunnable) {
                                                    hideRealtimeNotification();
                                                }
                                            }
                                            
                                        };
                                        if (context.realTimeNotificationHideHandler == null)
                                            context.realTimeNotificationHideHandler = new Handler();
                                        context.realTimeNotificationHideHandler.postDelayed(context.currentRealTimeNotificationRunnable, 15000);
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("notification_type", notification.getType());
                                        Analytics.event("realtime-notification-viewed", params);
                                    }
                                    public void onAnimationRepeat(Animation arg0) {}
                                    public void onAnimationStart(Animation arg0) {}
                                });
                                notificationLayout.startAnimation(animate);
                                // Shows the sender's icon when the notification has a user;
                                // otherwise the image view is collapsed.
                                if (notification.getUser() != null) {
                                    SmartImageView userIcon = ((SmartImageView)context.findViewById(R.id.notification_image));
                                    userIcon.setImage(notification.getUser().getIcon());
                                    userIcon.setVisibility(View.VISIBLE);
                                } else {
                                    context.findViewById(R.id.notification_image).setVisibility(View.GONE);
                                }
                                
                                notificationLayout.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        // The banner hides after 600 ms while the notification's
                                        // action starts.
                                        v.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideRealtimeNotification();
                                            }
                                        }, 600);
                                        notification.startAction(context);
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("notification_type", notification.getType());
                                        Analytics.event("realtime-notification-click", params);
                                    }
                                });
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("notification_type", notification.getType());
                                Analytics.event("realtime-notification-received", params);
                            }
                        }
                    }
                };
                

                context.runOnUiThread(showView);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    
    public static void hideRealtimeNotification() {
        // Does nothing without a live hub; the view change and the counter reset run on the UI
        // thread.
        if (activeHub != null) {
            final CheckinHub activeHubObj = activeHub.get();
            if (activeHubObj != null) {
                Runnable hideTheView = new Runnable() {
                    @Override
                    public void run() {
                        activeHubObj.findViewById(R.id.realtime_notification).setVisibility(View.GONE);
                        activeHubObj.numVisibleRealtimeNotifications = 0;
                    }
                };
                activeHubObj.runOnUiThread(hideTheView);
            }
        }
    }
    
    private void receivedBroadcast(Intent i) {
        // Sums the notifications and messages extras into a local count when either key is
        // present.
        Bundle extras = i.getExtras();
        if (extras != null) {
            if (extras.containsKey("notifications") || extras.containsKey("messages")) {
                int newCount = 0;
                if (extras.containsKey("notifications"))
                    newCount += extras.getInt("notifications");
                if (extras.containsKey("messages"))
                    newCount += extras.getInt("messages");
            }

           
        }
    }

    /**
     * The tag is what setCurrentTabByTag later matches; the content is an explicit intent for the
     * tab's activity.
     */
    private void addTabToHost(TabHost tabHost, String tag, View indicator, Class<?> activity) {
        tabHost.addTab(tabHost.newTabSpec(tag)
                .setIndicator(indicator)
                .setContent(new Intent(this, activity)));
    }
    
    /**
     * Any tab tag works, whatever the parameter name; with no live hub the call does nothing.
     */
    public static void setCurrentTab(String playTab) {
        if (activeHub != null && activeHub.get() != null) {
            activeHub.get().getTabHost().setCurrentTabByTag(playTab);
        }
    }
}
