/*
 * Builds and posts a custom-layout notification for a game received as JSON, and routes its tap
 * through NotificationProxy with the same payload. A parse error anywhere stops the work before
 * anything is shown.
 */
package com.heyzap.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.Game;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * The rich game-of-the-day notification: the game's icon, the title and the message in the
 * rich_notification layout. The icon is downloaded here, so send must run off the UI thread.
 */
public final class GameOfDayNotification {
	/**
	 * The id HeyzapNotification gives the plain game of the day, so each replaces the other and
	 * clearNotifications removes both.
	 */
	private static final int NOTIFICATION_ID = 0;

	private GameOfDayNotification() {
	}

	/**
	 * data must hold the "game"; "androidContentTitle" and "message" default to "Heyzap" and the
	 * game's name.
	 */
	public static void send(Context context, JSONObject data) {
		try {
			// Throws JSONException when "game" is missing, which skips the whole notification.
			Game game = Game.createOrUpdate(data.getJSONObject("game"));
			String title = data.optString("androidContentTitle", "Heyzap");

			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.rich_notification);
			view.setImageViewBitmap(R.id.notification_image, new WebImage(game.getIconUrl()).getBitmap(context, null));
			view.setTextViewText(R.id.title, title);
			view.setTextViewText(R.id.notification_text, data.optString("message", game.getName()));

			// A click goes through NotificationProxy like the plain notification does.
			JSONObject rawNotification = new JSONObject();
			rawNotification.put("type", "game_of_the_day");
			rawNotification.put("data", data);
			Intent intent = new Intent(context, NotificationProxy.class);
			intent.putExtra("json_text", rawNotification.toString());
			intent.putExtra("notification_type", "game_of_the_day");
			// "game_package" lets the receiver act on the game without parsing the JSON text.
			intent.putExtra("game_package", game.getPackageName());

			Notification notification = new Notification(R.drawable.icon_notification, title, System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentView = view;
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a
			// tap always carries this game's extras rather than a previous game's.
			notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		} catch (JSONException e) {
			// Only logged; the user sees nothing when the payload is malformed.
			e.printStackTrace();
		}
	}
}
