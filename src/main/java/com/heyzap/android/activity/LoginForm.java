/*
 * Presents a username/password login screen, posts the credentials to the "login" endpoint through
 * HeyzapRestClient, and offers Facebook login and a jump to RegisterForm as alternatives. onCreate
 * wires up the fields, the Sign Up action bar button and a FacebookLogin whose callbacks finish
 * the activity with NEW_USER or USER_LOGGED_IN. Submitting from the password field runs
 * onLoginSubmit, which checks the input locally before posting. The response lands in
 * onLoginComplete, which stores the user and finishes with LOGIN_SUCCESS on status 200. Results
 * from RegisterForm and from the Facebook flow both come back through onActivityResult.
 */
package com.heyzap.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.OnImeNextListener;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;
import com.heyzap.android.view.HeyzapEditText;

import java.util.HashMap;

import org.json.heyzap.JSONObject;

public class LoginForm extends HeyzapActivity {

	/**
	 * Request code for RegisterForm; onActivityResult matches it together with
	 * RegisterForm.SIGNUP_SUCCESS.
	 */
	public static final int RegisterRequest = 21;
	/**
	 * Result codes handed back to the caller: LOGIN_SUCCESS after a password login or a completed
	 * registration, and USER_LOGGED_IN or NEW_USER after Facebook login for an existing or a newly
	 * created account.
	 */
	public static final int LOGIN_SUCCESS = 29;
	public static final int USER_LOGGED_IN = 30;
	public static final int NEW_USER = 31;

	HeyzapEditText usernameField;
	HeyzapEditText passwordField;

	FacebookLogin facebookLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_form);

		usernameField = (HeyzapEditText)findViewById(R.id.usernameOrEmail);
		usernameField.setIndicatorIcon(R.drawable.icon_head);
		usernameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		usernameField.textEntry.requestFocus();

		passwordField = (HeyzapEditText)findViewById(R.id.password);
		passwordField.setIndicatorIcon(R.drawable.icon_key);
		passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passwordField.setAsPasswordField();
		
		// Submitting from the password field starts the login. onLoginSubmit declares Exception,
		// so the handler catches and logs anything it throws instead of letting it leave the UI
		// callback.
		passwordField.setSubmitHandler(new HeyzapEditText.SubmitHandler(){

			@Override
			public void onSubmit(TextView v) {
				try {
					HeyzapEditText et = (HeyzapEditText)findViewById(R.id.password);
					onLoginSubmit(findViewById(R.id.password));
				} catch(Exception e) {
					Logger.log("Exception thrown on submit.");
				}
			}});

		// The keyboard's next action on the username field moves focus to the password field.
		usernameField.textEntry.setOnEditorActionListener(new OnImeNextListener(passwordField.textEntry));

		// Opens the soft keyboard as the screen appears, matching the focus request on the
		// username field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		showHeaderBar();
		showTitleBar("Welcome back!");

		ActionBarView actionBar = getHeyzapActionBar();
		actionBar.clearActionButtons();

		ActionBarButton signUpButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Sign Up");
		signUpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onDoSignUp(v);
			}});

		actionBar.addToSectionRight(signUpButton);

		setupFacebook();
	}

	public void setupFacebook() {

		facebookLogin = new FacebookLogin(this) {
			@Override
			public void onFacebookLogin(boolean newUser) {
				Analytics.event("registration-facebook-success");

				if (newUser) {
					setResult(LoginForm.NEW_USER);
				} else {
					setResult(LoginForm.USER_LOGGED_IN);
				}

				finish();
			}

			@Override
			public void onClick()
			{
				Analytics.event("registration-facebook-begin");
			}
			
            @Override
            public void onError()
            {
            	Analytics.event("registration-facebook-error");
            }
            
            @Override
            public void onCancel()
            {
            	super.onCancel();
            	
            	Analytics.event("registration-facebook-cancel");
            }
		};
		facebookLogin.setupFacebookButton(R.id.facebookRegisterButton);

		// Contact lookups run off the UI thread so onCreate returns without waiting for them; the
		// phone number and email are attached to the Facebook request whenever the thread
		// finishes.
		Thread t = new Thread( new Runnable(){
			@Override
			public void run() {
				facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
				facebookLogin.addParams("email", ContactCache.getEmailAddress());
			}});
		t.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Both fields are refilled from the keys written in onSaveInstanceState; at most one focus
		// flag is true, since only one view holds focus when state is saved.
		if (savedInstanceState != null) {
			usernameField.setText(savedInstanceState.getString("username"));
			passwordField.setText(savedInstanceState.getString("password"));

			if (savedInstanceState.getBoolean("focus_username")) {
				usernameField.textEntry.requestFocus();
			}
			if (savedInstanceState.getBoolean("focus_password")) {
				passwordField.textEntry.requestFocus();
			}

			super.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("username", ((HeyzapEditText)findViewById(R.id.usernameOrEmail)).getText().toString());
		outState.putString("password", ((HeyzapEditText)findViewById(R.id.password)).getText().toString());
		outState.putBoolean("focus_username", usernameField.textEntry.isFocused());
		outState.putBoolean("focus_password", passwordField.textEntry.isFocused());

		super.onSaveInstanceState(outState);
	}

	public void onLoginSubmit(View view) throws Exception {

		HeyzapEditText usernameField = (HeyzapEditText)findViewById(R.id.usernameOrEmail);
		HeyzapEditText passwordField = (HeyzapEditText)findViewById(R.id.password);

		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();

		// Checks run on trimmed text, and the both-empty case comes first. For example, username "
		// " with password "x" gives "Username cannot be empty.", while two blank fields give the
		// combined message. Each case focuses the field to fix and returns before any request is
		// sent.
		if(username.equals("") && password.equals("")) {
			showErrorBar("Come on man! At least type something!");
			usernameField.textEntry.requestFocus();
			return;
		} else if(username.equals("")) {
			showErrorBar("Username cannot be empty.");
			usernameField.textEntry.requestFocus();
			return;
		} else if(password.equals("")) {
			showErrorBar("Password cannot be empty.");
			passwordField.textEntry.requestFocus();
			return;
		}

		HeyzapRequestParams params = new HeyzapRequestParams();

		// The device phone number from ContactCache goes with every login request, alongside
		// whichever of username or email the user typed.
		params.put("phone_number", ContactCache.getPhoneNumber());
		params.put("username_or_email", username);
		params.put("password", password);

		HeyzapRestClient.post(this, "login", params, new HeyzapResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				onLoginComplete(response);
			}
		}.setLoadingText(this, "Beaming you up..."));

	}

	public void onLoginComplete(JSONObject response) {
		try {
			// Only status 200 counts as success: the user is stored in CurrentUser and the screen
			// finishes with LOGIN_SUCCESS. Any other status is sent to analytics with its code,
			// and the server's message is shown in the error bar.
			if(response.getInt("status") == 200) {
				Analytics.event("login-success");
				CurrentUser.setFromJson(response);
				usernameField.unfocus();
				passwordField.unfocus();
				Toast.makeText(this, "Logged in!", Toast.LENGTH_LONG).show();
				setResult(LOGIN_SUCCESS);
				finish();
			} else {
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("status",  Integer.toString(response.getInt("status")));
				Analytics.event("login-failed", params);
				
				String msg = response.getString("message");
				showErrorBar(msg);
			}
		} catch (Exception e) {

		}
	}

	public void onDoSignUp(View view) {
		Analytics.event("login-do-register");
		Intent login = new Intent(this, RegisterForm.class);
		startActivityForResult(login, RegisterRequest);
	}

	public void forgottenPassword(View view) { onForgottenPassword(); }

	@Override
	public int getMenuOptions() {
		int options = super.getMenuOptions();
		// Adds the forgotten-password entry to the inherited menu bitmask.
		options |= MENU_FORGOTTEN_PASSWORD;
		return options;
	}

	@Override
	public boolean clearSectionRightOnResume() {
		// The Sign Up button added in onCreate stays in the right section.
		return false;
	}

	@Override
	public void onSoftBack() {
		// Hides the keyboard before leaving; any view in this window supplies the token, and the
		// username field is the one used here.
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		super.onSoftBack();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A completed registration also ends this screen with LOGIN_SUCCESS, so the caller treats
		// it the same as a password login; every other result goes to
		// FacebookLogin.authorizeCallback.
		if (requestCode == RegisterRequest && resultCode == RegisterForm.SIGNUP_SUCCESS) {
			// Registration was successful from RegisterForm. Finish current
			// activity and move on!
			setResult(LOGIN_SUCCESS);
			finish();
		} else {
			// Otherwise this is likely a callback from Facebook
			facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
	}
}
