/*
 * Finishes as soon as it is created and returns TwitterLogin.RESULT_CANCEL, without showing any
 * layout.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.heyzap.android.TwitterLogin;

/**
 * Stand-in for the sign-in screen of the outside service: it signs in nobody and returns
 * TwitterLogin.RESULT_CANCEL at once, so TwitterLogin calls onCancel.
 */
public class TwitterLoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RESULT_CANCELED is 0, which TwitterLogin reads as RESULT_SUCCESS, so the cancel code is
		// set explicitly.
		setResult(TwitterLogin.RESULT_CANCEL);
		// finish inside onCreate means the activity is never shown; the caller receives only the
		// result set above.
		finish();
	}
}
