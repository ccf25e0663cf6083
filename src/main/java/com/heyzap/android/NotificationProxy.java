package com.heyzap.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class NotificationProxy extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String gamePackage = getIntent().getStringExtra("game_package");
		String jsonText = getIntent().getStringExtra("json_text");
		String notificationType = getIntent().getStringExtra("notification_type");

		HeyzapRequestParams params = new HeyzapRequestParams();
		if (gamePackage != null) {
			params.put("game_package", getIntent().getStringExtra("game_package"));
		}
		params.put("notification_type", notificationType);
		HeyzapRestClient.post(this, "/in_game_api/notifications/register_click", params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {}
			@Override
			public void onFailure(Throwable e) {}
		}); 
		
		HashMap<String,String> props = new HashMap<String, String>();
		props.put("notification_type", notificationType);
		Analytics.event("notifications-view-from-android-notification-bar", props);

		try {
			JSONObject rawNotification = new JSONObject(jsonText);
			Intent notificationIntent = HeyzapNotification.buildIntent(rawNotification, this);
			startActivity(notificationIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		finish();
	}
}
