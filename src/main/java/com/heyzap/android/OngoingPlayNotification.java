package com.heyzap.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.util.Utils;

public class OngoingPlayNotification {
    private static final int NOTIFICATION_ID = 2;

    public static final String NOTIFICATION_RECEIVED = "heyzap_notification_received";

    public static void EnsureNotification(final Context context) {
        HeyzapApplication.postAsync(new Runnable() {
            public void run() {
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                CharSequence tickerText = "";
                Intent notificationIntent = new Intent(context, CheckinHub.class);
                notificationIntent.putExtra("tab", "play_tab");
                notificationIntent.putExtra("source", "OngoingPlayNotification");

                long when = Build.VERSION.SDK_INT >= 9 ? 0x8000000000000001L : Long.MAX_VALUE;

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                Notification notification = new Notification(Build.VERSION.SDK_INT == 15 ? R.drawable.icon_notification : R.drawable.ic_placeholder, tickerText, when);
		        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				notification.number = -1;

                if (Build.VERSION.SDK_INT == 15) {
                    notification.setLatestEventInfo(context, "Play Games", "Menu->'Disable Play Games' to disable this.", contentIntent);
                }
				else {
					RemoteViews contentView;
					if (Utils.isAmazonFire()) {
						contentView = new RemoteViews(context.getPackageName(), R.layout.play_games_notification_amazon_fire);
					}
					else {
						contentView = new RemoteViews(context.getPackageName(), R.layout.play_games_notification);
					}
					contentView.setImageViewResource(R.id.image, R.drawable.icon);
					contentView.setTextViewText(R.id.title, "Play Games");
					contentView.setTextViewText(R.id.text, "Menu->'Disable Play Games' to disable this.");
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;
				}

                mNotificationManager.notify(NOTIFICATION_ID, notification);

                HeyzapService.setForeground(NOTIFICATION_ID, notification);
            }
        });
    }

    public static void RemoveNotification(Context context) {
        HeyzapService.stopForeground();
    }
}
