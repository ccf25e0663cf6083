/*
 * Registers the device for push messages in two steps and reacts to incoming pushes. First a
 * registration id is requested from Google with a REGISTER intent. That id comes back as a
 * REGISTRATION broadcast, which handleRegistration stores before posting it to the server's
 * "register_device" call; the handle the server returns is stored as well. Both values are cached
 * in static fields and in the C2DM_PREFERENCE preferences, with the string "undefined" standing
 * for absent. A RECEIVE broadcast only triggers a notification check.
 */
package com.heyzap.android.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;

import org.json.heyzap.JSONObject;

public class C2DMHandler extends BroadcastReceiver {

	private static final String HEYZAP_C2DM_HANDLE = "heyzap_c2dm_handle_v2_gcm";
	private static final String HEYZAP_C2DM_PREF = "heyzap_c2dm_registration_gcm";
	private static final String C2DM_PREFERENCE = "com.google.android.c2dm_gcm";
	private static final String C2DM_ACCOUNT_EMAIL = "push-account@mail.example";
	private static final String C2DM_DEVICE_TYPE = "android";
	private static final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Null means the value has not been read yet; the getters load it from preferences on first
	 * use.
	 */
	private static String heyzapRegistration = null;
	private static String googleRegistration = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Registration replies and pushed messages both arrive on this receiver and are told apart
		// by action; any other action is ignored.
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Logger.log("Handle Google Notification Registration");
			handleRegistration(intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			Logger.log("Handle Notification Message");
			handleMessage(context, intent);
		}
	}

	public static void register() {
		register(false);
	}
	public static void register(boolean reregisterWithHeyzapRegardless) {
		// Handle registration here
		if(!isRegisteredGoogle()) {
			sendRegistration();
		} else if(!isRegisteredHeyzap() || reregisterWithHeyzapRegardless) { // Google handled. Do Heyzap
			Logger.log("Google notification registration done. Do Heyzap");
			heyzapRegistration();  // all registration happens through here
		}
	}

	public static boolean isRegistered() {
		return isRegisteredGoogle() && isRegisteredHeyzap();
	}

	private static void sendRegistration() {
        // Does nothing once a Google id is stored, and a SecurityException from starting the
        // service is swallowed, which leaves the device unregistered.
        if(getGoogleRegistration().equals("undefined")) {
            try {
                Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                registrationIntent.setPackage("com.google.android.gsf");
                // The PendingIntent extra lets the registration service identify the calling
                // package.
                registrationIntent.putExtra("app", PendingIntent.getBroadcast(HeyzapApplication.getContext(), 0, new Intent(), 0)); // boilerplate
                registrationIntent.putExtra("sender", GCM_PROJECT_ID);
                HeyzapApplication.getContext().startService(registrationIntent);
            } catch (SecurityException e) {}
        }
	}
	
	private static String getHeyzapRegistration() {
		if(heyzapRegistration == null) {
			// Only the first call reads preferences; later calls return the cached field until a
			// setter changes it.
			heyzapRegistration = HeyzapApplication.getContext().getSharedPreferences(C2DM_PREFERENCE, 0).getString(HEYZAP_C2DM_HANDLE, "undefined");
		}
		return heyzapRegistration;
	}
	
	private static String getGoogleRegistration() {
		if(googleRegistration == null) {
			googleRegistration = HeyzapApplication.getContext().getSharedPreferences(C2DM_PREFERENCE, 0).getString(HEYZAP_C2DM_PREF, "undefined");
		}
		return googleRegistration;
	}
	private static void setHeyzapRegistration(final String heyzapReg) {
		// The static field is set first, so the getters see the new value without waiting on the
		// preference write; setting it to null makes the next getter call read preferences again.
		heyzapRegistration = heyzapReg;
		new PrefsUtils.AsyncEditor(C2DM_PREFERENCE) {
            @Override
            public void edit(SharedPreferences.Editor e) {
                if (heyzapReg == null) {
                    // Removing the key makes the stored value read back as "undefined".
                    e.remove(HEYZAP_C2DM_HANDLE);
                } else {
                    e.putString(HEYZAP_C2DM_HANDLE, heyzapReg);
                }
            }
        }.commit();
	}
	private static void setGoogleRegistration(final String googleReg) {
		googleRegistration = googleReg;
		new PrefsUtils.AsyncEditor(C2DM_PREFERENCE) {
            @Override
            public void edit(SharedPreferences.Editor e) {
                e.putString(HEYZAP_C2DM_PREF, googleReg);
            }
        }.commit();
	}
	
	private static boolean isRegisteredGoogle() {
		if(getGoogleRegistration().equals("undefined"))
			return false;
		else
			return true;
	}

	private static boolean isRegisteredHeyzap() {
		if(getHeyzapRegistration().equals("undefined"))
			return false;
		else
			return true;
	}

	// Handle the registration command
	private void handleRegistration(Intent intent) {
		final String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		// An error leaves both stored values as they were.
		if (error != null) {
			// Registration failed, should try again later.
		} else if (unregistered != null) {
			// unregistered from C2DM
			heyzapUnregistration();
		} else if (registrationId != null) {
			// We have registered! Reach out to Heyzap
			setGoogleRegistration(registrationId);
			// The old handle is cleared before posting, so isRegisteredHeyzap stays false until
			// the server returns a handle for the new id.
			setHeyzapRegistration(null);
			heyzapRegistration();
		}
	}

	//Handle a message received from C2DM
	private void handleMessage(Context context, Intent intent) {
		HeyzapNotification.checkNotifications(context);
	}
	
    // register the device
    private static void heyzapRegistration() {
    	String dm_registration = getGoogleRegistration();
    	
    	// Runs only when a Google id is known; the post passes no context and asks for no spinner.
    	if(!dm_registration.equals("undefined")) {
    		
    		HeyzapRequestParams params = new HeyzapRequestParams();
    		params.put("registration_id", dm_registration);
    		params.put("device_type", "android");
    		params.put("gcm", "true");
    		
    		HeyzapRestClient.post(null, "register_device", params, new HeyzapResponseHandler() {
    			@Override
    			public void onSuccess(JSONObject response) {
    				try {
    					int status = response.getInt("status");
    					// A status other than 200, or a response missing the status or the handle,
    					// leaves the stored handle unchanged because the exception is swallowed.
    					if (status == 200) {
    						// Gather handle, save it in shared preferences
    						setHeyzapRegistration(response.getString("registration_handle"));
    					}
    				} catch (Exception e) {}
    			}
    			@Override
    			public boolean suppressSpinner() {
    				return true;
    			}
    		});
    	}
    }
    
    private static void heyzapUnregistration() {
    	String dm_handle = getHeyzapRegistration();
    	
    	// Only a stored server handle can be unregistered, and the Google id is kept either way.
    	if(!dm_handle.equals("undefined")) {
    		
    		HeyzapRequestParams params = new HeyzapRequestParams();
    		params.put("id", dm_handle);
    		
    		HeyzapRestClient.post(null, "unregister_device", params, new HeyzapResponseHandler() {
    			@Override
    			public void onSuccess(JSONObject response) {
    				try {
    					int status = response.getInt("status");
    					if (status == 200) {
    						// Forget the saved handle
    						setHeyzapRegistration(null);
    					}
    				} catch (Exception e) {}
    			}
    			@Override
    			public boolean suppressSpinner() {
    				return true;
    			}
    		});
    	} 
    }
	
}
