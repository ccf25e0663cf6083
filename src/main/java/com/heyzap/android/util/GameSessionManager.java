/*
 * Registers two broadcast receivers that report game sessions to the server through the same
 * "game_session" endpoint. The started receiver posts the package with a started flag. The stopped
 * receiver posts the package with the session length in seconds. The two requests differ only in
 * which field is present. Each call to configurePackageListener registers another pair of
 * receivers on the given context, so calling it twice sends every event twice.
 */
package com.heyzap.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameSessionManager {

	public static void configurePackageListener(final Context context) {
		BroadcastReceiver startReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, Intent intent) {
		    	String currentGamePackage = intent.getStringExtra("package");
				try {
					JSONObject params = new JSONObject();
					params.put("game_package", currentGamePackage);
					params.put("started", true);	                	

					// A JSONException from building the params is only printed, and no request is
					// sent.
					HeyzapRestClient.post(context, "game_session", new HeyzapRequestParams(params));			
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		};
		context.registerReceiver(startReceiver, new IntentFilter("com.heyzap.android.intent.GAME_STARTED"));
		
		BroadcastReceiver endReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, Intent intent) {
		    	
		    	// duration is in milliseconds		    	
		    	Long duration = intent.getLongExtra("duration", 0L) / 1000L;
		    	
				// Integer division truncates to whole seconds, so 90500 ms is sent as 90; a
				// missing extra gives 0.
				try {
					JSONObject params = new JSONObject();
					params.put("game_package", intent.getStringExtra("package"));
					params.put("duration", duration);
					
					HeyzapRestClient.post(context, "game_session", new HeyzapRequestParams(params));			
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		};
		context.registerReceiver(endReceiver, new IntentFilter("com.heyzap.android.intent.GAME_STOPPED"));
	}
}
