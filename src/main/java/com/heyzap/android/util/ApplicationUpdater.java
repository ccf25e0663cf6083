/*
 * Asks the server for the latest version code as soon as it is constructed, and shows an update
 * prompt when that code is newer than the running build. The response arrives asynchronously, so
 * destroy() clears the activity and a later response then does nothing. Prompts are throttled to
 * one per five days. The time of the last prompt is kept in epoch seconds in a shared-preferences
 * file, so the limit lasts across restarts.
 */
package com.heyzap.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.UpdateVersionDialog;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ApplicationUpdater {
	private Activity activity;
	private static final String PREFS_NAME = "AppUpdateDialogTime";

	
	public ApplicationUpdater(Activity call){
		
		activity = call;
		
		String request = "latest_version";
		// The spinner is suppressed and error notification is turned off, so the check never
		// interrupts the user.
		HeyzapRestClient.get(activity, request, new HeyzapResponseHandler(){
			
			@Override
			public boolean suppressSpinner(){
				return true;
			}
						
			@Override
			public void onSuccess(JSONObject response) {
				int latestVersionCode = -1;
				try {
					latestVersionCode = response.getInt("version_code");
				} catch(JSONException e) {
					// missing version code: keep -1 so no dialog is shown
				}
			
				if(activity != null){
					// Because && short-circuits, timeForAnotherDialog runs only for a newer
					// version. Its side effect of recording the time therefore starts the five-day
					// window only when a dialog is actually queued.
					if(latestVersionCode > Utils.getVersionCode() && timeForAnotherDialog()){
						DialogQueue.instance().add(new DialogQueue.FutureDialog() {
							
							@Override
							public Dialog build(Context c) {
								return new UpdateVersionDialog(c);
							}
						});
						
						DialogQueue.instance().showDialogs(activity);
					}
				}								
			}
		}.setNotifyOnError(false));
	}
		
	public void destroy(){
		activity = null;
	}
	
	/**
	 * Returns true and stores the current time on the first call or once more than 432000 seconds
	 * have passed. For example, with the last prompt at 1000 and now at 433001 the gap is 432001
	 * and it returns true, while a gap of exactly 432000 returns false.
	 */
	private boolean timeForAnotherDialog(){
		long timeOfLast = getDialogShowTime();
		
		if(timeOfLast == -1){
			setDialogShowTimeToNow();
			return true;
		}
		
		long timeNow = System.currentTimeMillis() / 1000;
		
		
			// seconds in 5 days
		if((timeNow - timeOfLast) > 432000){
			setDialogShowTimeToNow();
			return true;
		}else{
			return false;
		}
		
	}
	
	private long getDialogShowTime(){
		SharedPreferences settings = HeyzapApplication.getContext().getSharedPreferences(PREFS_NAME, 0);
	    // A result of -1 means no prompt has ever been recorded.
	    return settings.getLong("time", -1);
	}
	
	
	private void setDialogShowTimeToNow(){
		
		// Stored in seconds to match the value it is compared with in timeForAnotherDialog.
		long timeNow = System.currentTimeMillis() / 1000;

		SharedPreferences prefs = HeyzapApplication.getContext().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("time", timeNow);
		editor.commit();
	}
	
}
