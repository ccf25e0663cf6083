package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service that is not rebuilt here): the
 * members the app calls. It makes no network calls. authorize completes only with the token that
 * setSignInToken was given (as a test would give it) and reports a cancel otherwise; dialogs
 * report a cancel; request fails with an IOException.
 */
public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public interface ServiceListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(Error e);
	}

	private static String signInToken = null;

	private String accessToken = null;

	/**
	 * The token the next sign-ins complete with; null makes them report a cancel.
	 */
	public static void setSignInToken(String token) {
		signInToken = token;
	}

	/**
	 * Calls the listener at once, on the calling thread, where the SDK shows a sign-in dialog or
	 * activity and answers later.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (signInToken == null) {
			listener.onCancel();
			return;
		}
		accessToken = signInToken;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * authorize starts no Facebook activity here, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Returns false, as when the Facebook app's service is missing: the listener is not called.
	 */
	public boolean extendAccessToken(Context context, ServiceListener listener) {
		return false;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onCancel();
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		throw new IOException("No Facebook service here");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * 0: the token never expires.
	 */
	public long getAccessExpires() {
		return 0;
	}
}
