/*
 * Checks for notifications when a timer broadcast fires and labels the check by the intent's
 * category. "evening" is tested last, so it wins if both categories are present; with neither, the
 * label stays "unknown".
 */
package com.heyzap.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.util.Logger;

import java.util.Set;

public class GetNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Set<String> categories = intent.getCategories();
		String whichTimer = "unknown";
		if(categories.contains("morning")) {
			whichTimer = "morning";
		} 
		if(categories.contains("evening")) {
			whichTimer = "evening";
		}
		Logger.log("checking notifications", whichTimer);
		HeyzapNotification.checkNotifications(context, whichTimer);
	}

}
