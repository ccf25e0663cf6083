/*
 * Signs the user in through Facebook and then links that session to the app's own account.
 * launchFacebookConnect asks for PERMISSIONS through the single static Facebook session. When
 * authorization completes, connect posts the token and expiry together with the params collected
 * by addParams. Every outcome ends in one of the overridable hooks onFacebookLogin, onError or
 * onCancel. By default each hook only forwards to the optional listener, and a cancel is reported
 * as an error.
 */
package com.heyzap.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Signs in with Facebook, then with the server ("facebook_connect", sent with the token, its expiry
 * and the params given to addParams). The outcome goes to onFacebookLogin, onError or onCancel,
 * which subclasses override, or else to the FacebookLoginListener. The host activity must forward
 * its results to authorizeCallback.
 */
public class FacebookLogin {
	public interface FacebookLoginListener {
		public void onSuccess();
		public void onError(String err);
	}

	/**
	 * Requested on every authorize call; the server's facebook_connect receives whatever token
	 * these grant.
	 */
	private static final String[] PERMISSIONS = {"email", "publish_stream"};
	/**
	 * Static, so every FacebookLogin instance and authorizeCallback share the same session;
	 * created lazily by getFacebook.
	 */
	private static Facebook facebook;

	private Activity context;
	private FacebookLoginListener listener;
	/**
	 * Sent as-is by connect, which adds "accessToken" and "expires" to this same object.
	 */
	private HeyzapRequestParams params = new HeyzapRequestParams();

	public FacebookLogin(Activity context) {
		this.context = context;
	}

	public FacebookLogin(Activity context, FacebookLoginListener listener) {
		this(context);
		this.listener = listener;
	}

	/**
	 * One Facebook session for the whole app.
	 */
	public static Facebook getFacebook() {
		if (facebook == null) {
			facebook = new Facebook();
		}
		return facebook;
	}

	/**
	 * Only affects the request if called before authorization completes, because connect reads
	 * params at that moment.
	 */
	public void addParams(String key, String value) {
		params.put(key, value);
	}

	/**
	 * The button calls onClick, then starts the login.
	 */
	public void setupFacebookButton(int buttonId) {
		// The button must already be in the activity's content view, or findViewById returns null
		// and this call fails.
		context.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The onClick hook runs before the login starts, so a subclass can prepare state
				// first.
				FacebookLogin.this.onClick();
				launchFacebookConnect();
			}
		});
	}

	public void launchFacebookConnect() {
		getFacebook().authorize(context, PERMISSIONS, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				connect();
			}

			// Facebook-side and dialog errors both collapse into the same detail-less onError.
			public void onFacebookError(FacebookError e) {
				FacebookLogin.this.onError();
			}

			public void onError(DialogError e) {
				FacebookLogin.this.onError();
			}

			public void onCancel() {
				FacebookLogin.this.onCancel();
			}
		});
	}

	/**
	 * Status 200 stores the user, and "new_user" tells whether the server made the account just now.
	 */
	private void connect() {
		// Read from the shared session after authorize has completed, so the token is the one just
		// granted.
		params.put("accessToken", getFacebook().getAccessToken());
		params.put("expires", String.valueOf(getFacebook().getAccessExpires()));
		HeyzapRestClient.post(context, "facebook_connect", params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// A reply without "status" throws JSONException and ends in onError, the same
					// as a non-200 status.
					if (response.getInt("status") == 200) {
						CurrentUser.setFromJson(response);
						// optBoolean gives false when "new_user" is absent, so a missing flag
						// counts as an existing user.
						onFacebookLogin(response.optBoolean("new_user"));
					} else {
						FacebookLogin.this.onError();
					}
				} catch (JSONException e) {
					FacebookLogin.this.onError();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				super.onFailure(e);
				FacebookLogin.this.onError();
			}
		}.setLoadingText(context, "Logging in..."));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * The default ignores newUser; only an override can act on it.
	 */
	public void onFacebookLogin(boolean newUser) {
		if (listener != null) {
			listener.onSuccess();
		}
	}

	public void onError() {
		if (listener != null) {
			listener.onError("Facebook login failed");
		}
	}

	public void onClick() {
	}

	/**
	 * The listener has no separate cancel callback, so a cancel arrives as onError with its own
	 * message.
	 */
	public void onCancel() {
		if (listener != null) {
			listener.onError("Facebook login cancelled");
		}
	}
}
