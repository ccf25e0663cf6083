/*
 * Lists the signed-in user's notifications in a WebFeedView filled from "get_notifications" with
 * notification_screen=1. When the screen was opened from the Android notification bar, it first
 * logs an analytics event carrying the notification type. It also clears the user's unread
 * notification count before the feed loads.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.NotificationFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.WebFeedView;

import java.util.HashMap;

public class Notifications extends HeyzapActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        
        Bundle extras = getIntent().getExtras();
        // Extras are null when the activity starts without any, and getBoolean defaults to false,
        // so only an explicit true flag from the notification bar counts.
        if(extras != null && extras.getBoolean("fromAndroidNotificationsBar", false)){
            //Send notifications view event with the notification type
            HashMap<String, String> props = new HashMap<String, String>();
            // getString gives null when the type extra is absent, and that null is put into the
            // analytics properties unchanged.
            props.put("notification_type", extras.getString("fromAndroidNotificationBarType"));
            Analytics.event("notifications-view-from-android-notification-bar", props);
            Logger.log("props", props);
        }
        
        CurrentUser signedInUser = CurrentUser.get();
        // Signed-out viewers have no unread count to clear, so the null check skips them.
        if(signedInUser != null){
        	signedInUser.clearUnreadNotificationCount();
        }
        
        showHeaderBar();
        showTitleBar("Notifications");
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("notification_screen", "1");
        WebFeedView feed = (WebFeedView)findViewById(R.id.notifications_list);
        feed.setFeedletteClass(NotificationFeedlette.class);
        feed.setEmptyLoadedText("No notifications yet");
        feed.setStreamObjectName("notifications");
        // The request params are built fresh here and hold only the notification_screen flag; the
        // feed settings above must be in place before load starts.
        feed.load("get_notifications", params);
	}


    @Override
    public void onResume(){
    	super.onResume();
    }

}
