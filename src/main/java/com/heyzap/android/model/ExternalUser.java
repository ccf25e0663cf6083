/*
 * Wraps a user from an outside network, built from a JSON object carrying method, key, display
 * name and icon URL, and exposes those values through the UserIdentifier accessors. Inviting is
 * special-cased when the method is "facebook": a Facebook app-request dialog is opened addressed
 * to the user's key, and its outcome is reported through Analytics events, a toast on error, or
 * the completion handler on success. Every other method defers to the inherited invite.
 */
package com.heyzap.android.model;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.android.FacebookLogin;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ExternalUser extends UserIdentifier {
	private String key;
	private String method;
	private String displayName;
	private String iconUrl;

	/**
	 * All four keys are read with getString, so any missing key throws JSONException and no object
	 * is built.
	 */
	public ExternalUser(JSONObject jobj) throws JSONException {
		method = jobj.getString("method");
		key = jobj.getString("key");
		displayName = jobj.getString("display_name");
		iconUrl = jobj.getString("icon_url");
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public SmartImage getIcon() {
		return new WebImage(iconUrl);
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void invite(final Context context, final InviteCompleteHandler completeHandler) {
		if (getMethod().equals("facebook")) {
			Bundle params = new Bundle();
			JSONObject data = new JSONObject();
			try {
				data.put("request_type", "add_friends");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String msg = "Check out Heyzap!";

			params.putString("message", msg);
			// The external key goes in "to", so the app request is addressed to this single user.
			params.putString("to", getKey());
			params.putString("data", data.toString());

			final HashMap<String, String> statParams = new HashMap<String, String>();
			statParams.put("from", "facebook");

			FacebookLogin.getFacebook().dialog(context, "apprequests", params, new Facebook.DialogListener() {

				@Override
				public void onFacebookError(FacebookError e) {
					Analytics.event("add-friends-invite-api-failed", statParams);
					Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(DialogError e) {
					Analytics.event("add-friends-invite-api-failed", statParams);
					Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onComplete(Bundle values) {
					// The dialog can complete without sending anything; only a result bundle
					// holding "request" counts as a sent invite and reaches the handler, anything
					// else is logged as a cancel from the cancel button.
					if (values.containsKey("request")) {
						completeHandler.onInviteComplete();
					} else {
						HashMap<String, String> cancelParams = new HashMap<String, String>();
						cancelParams.put("from", "cancel-button");
						Analytics.event("add-friends-invite-facebook-cancelled", cancelParams);
					}
				}

				@Override
				public void onCancel() {
					HashMap<String, String> cancelParams = new HashMap<String, String>();
					cancelParams.put("from", "x-button");
					Analytics.event("play-friends-invite-facebook-cancelled");
				}
			});
		} else {
			super.invite(context, completeHandler);
		}
	}
}
