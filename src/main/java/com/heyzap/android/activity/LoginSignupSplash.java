/*
 * Shows the first-run choice between logging in, registering, signing up through Facebook or
 * trying the app first, and reports the outcome to its caller with USER_LOGGED_IN, NEW_USER or
 * RESULT_OK. Login and registration are handed to LoginForm and RegisterForm through
 * startActivityForResult, and onActivityResult translates their result codes into this screen's
 * own. Launch extras set fromInitialLoad, which adds extra analytics events, and the static
 * gotoPlayTab, which sends an existing user on to CheckinHub after login and is cleared once used.
 * When registration is abandoned a TryFacebookDialog is offered, and a failed callback under
 * request code 32665 can lead to a TryRegisterDialog; each appears at most once per instance.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.dialog.ErrorDialog;
import com.heyzap.android.dialog.TryFacebookDialog;
import com.heyzap.android.dialog.TryRegisterDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarButton;
import com.heyzap.android.view.ActionBarView;

public class LoginSignupSplash extends HeyzapActivity {

	/**
	 * Request codes for LoginForm and RegisterForm; they must differ from each other and from
	 * 32665, which onActivityResult also checks.
	 */
	private final static int StandardLoginRequest = 20;
	private final static int RegisterRequest = 21;

	public final static int USER_LOGGED_IN = 1; // just plain login
	public final static int NEW_USER = 2;
	
	boolean postViral = false;
	boolean install = false;
	boolean fromInitialLoad = false;
	/**
	 * Static, so it is shared by every instance and outlives this activity. It is set from the
	 * goto_play_tab extra on each create or new intent, and cleared after a successful login uses
	 * it.
	 */
	public static boolean gotoPlayTab = false;
	
	/**
	 * Flags that limit each fallback dialog to one showing per activity instance.
	 */
	private boolean tryFacebookShown = false;
	private boolean tryRegisterShown = false;
	
	@Override
	public int getMenuOptions()
	{
		int options = super.getMenuOptions();
		options |= MENU_FORGOTTEN_PASSWORD;
		
		return options;
	}

	FacebookLogin facebookLogin;
	Bitmap userIcon;
	
	ImageView userIconView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Analytics.event("registration-begin");
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle is replaced by an empty one so the lookups below need no null
		// checks; absent keys then read as false or null.
		if (extras == null) {
			extras = new Bundle();
		}

		if (extras.containsKey("from_initial_load") && extras.getBoolean("from_initial_load")) {
			fromInitialLoad = true;
		}

		if (extras.containsKey("goto_play_tab") && extras.getBoolean("goto_play_tab")) {
			gotoPlayTab = true;
		} else {
			gotoPlayTab = false;
		}

		setContentView(R.layout.onboard_install_splash);
		
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { onDoLogin(v); }
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { onDoRegister(v); }
		});
		findViewById(R.id.try_first).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { onDoTryFirst(v); }
		});
		
		// Show bottom bitmap if enough height
		float height = getResources().getDisplayMetrics().heightPixels * 1.0f;
		float dpi = getResources().getDisplayMetrics().density;
		
		// Height in density-independent units decides whether the decoration shows. For example,
		// 1920 px at density 3.0 gives 640, which is above 550, so the bottom image is shown; 800
		// px at 1.5 gives about 533 and leaves it hidden.
		if ((height / dpi) > 550) {
			((ImageView)findViewById(R.id.bottom_people)).setVisibility(View.VISIBLE);
		}

		ImageView background = (ImageView)findViewById(R.id.splash_image);
		
		// The header image's minimum height follows the shorter screen side: minSide times
		// getScaledSize(244), divided by getScaledSize(320), which keeps the 244:320 proportion of
		// those two scaled values.
		float minSide = Math.min(getResources().getDisplayMetrics().widthPixels * 1.0f, getResources().getDisplayMetrics().heightPixels * 1.0f);
		
		float ratioToApply = minSide/ Utils.getScaledSize(320);
		
		background.setMinimumHeight((int)(ratioToApply * Utils.getScaledSize(244)));
		
		// If they're already registered then why did they get here? Forward them
		if (CurrentUser.isRegistered()) {
			// finish() does not return early, so the rest of onCreate still runs before the
			// activity closes.
			setResult(RESULT_OK);
			finish();
		}

		userIcon = null;
			
		String ctaText = extras.getString("cta");
		
		if (extras.containsKey("postViral")) {
			postViral = extras.getBoolean("postViral");
		} else {
			postViral = false;
		}

		ActionBarView actionBar = getHeyzapActionBar();
		
		// The action bar may be absent; the Login button is added only when it exists.
		if (actionBar != null) {
			actionBar.clearActionButtons();

			ActionBarButton loginButton = new ActionBarButton(this, ActionBarButton.GREEN_BUTTON, "Login");
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { onDoLogin(v);	} });

			actionBar.addToSectionRight(loginButton);
		}

		TextView cta = (TextView) findViewById(R.id.cta);
		TextView ctaSub = (TextView) findViewById(R.id.cta_sub);
		
		// A cta extra replaces the default headline and hides the subline; without it, the HTML
		// headline with one coloured word is shown along with the subline.
		if (ctaText != null) {
			cta.setText(ctaText);
			ctaSub.setVisibility(View.GONE);
		} else {
			cta.setText(Html.fromHtml("Millions of <font color='#3d9704'>players</font>"));
			ctaSub.setVisibility(View.VISIBLE);
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Facebook callbacks finish this screen with NEW_USER or USER_LOGGED_IN. Only an existing
		// user is forwarded to CheckinHub when gotoPlayTab is set, and the flag is then cleared.
		facebookLogin = new FacebookLogin(this) {
			@Override
			public void onFacebookLogin(boolean newUser) {
				Analytics.event("registration-facebook-success");
				if (newUser) {
					setResult(NEW_USER);
					
					if (fromInitialLoad) {
						Analytics.event("on-load-login-splash-registered");
						Analytics.onInitialRegistration();
					}
				} else {
					setResult(USER_LOGGED_IN);
					
					if (fromInitialLoad) {
						Analytics.event("on-load-login-splash-logged-in");
					}
					
					if (gotoPlayTab) {
						Intent intent = new Intent(LoginSignupSplash.this, CheckinHub.class);
						startActivity(intent);
					}
					
					gotoPlayTab = false;
				}
				
				finish();
			}
			
			@Override
			public void onClick() 
			{
				Analytics.event("registration-facebook-begin");
				
				if (fromInitialLoad) {
					Analytics.event("on-load-login-splash-facebook-cliked");
				}
			}
			
            @Override
            public void onError()
            {
                Analytics.event("registration-facebook-error");
                Logger.log("FACE BOOK ERROR");
            	
                // Showing the dialog is wrapped so that an exception here is printed instead of
                // propagating out of the Facebook callback.
                try {
                	ErrorDialog ed = new ErrorDialog(LoginSignupSplash.this,  "Uh oh!", "We could not log you in to Facebook,\nplease try again.");
                	ed.show();
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }
            
            @Override
            public void onCancel()
            {
                super.onCancel();
                Analytics.event("registration-facebook-cancel");
                
                if (fromInitialLoad) {
					Analytics.event("on-load-login-splash-facebook-cancelled");
				}
                Logger.log("FACE BOOK CANCEL");
            }
		};
		
		
		// On a background thread, the contact details are attached first and setupFacebookButton
		// runs after them, so the button is set up only once both params have been added.
		Thread t = new Thread( new Runnable(){
			@Override
			public void run() {
				facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
				facebookLogin.addParams("email", ContactCache.getEmailAddress());


				facebookLogin.setupFacebookButton(R.id.facebookRegisterButton);
			}});
		t.start();

		// Records skip_login_prompt as true each time this screen is created, written through the
		// PrefsUtils asynchronous editor when commit is called.
		PrefsUtils.AsyncEditor ae = new PrefsUtils.AsyncEditor() {
			@Override
			public void edit(SharedPreferences.Editor e) {
				e.putBoolean("skip_login_prompt", true);
			}
		};

		ae.commit();

		// Portrait is requested here and again in onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void skip(View view) {
		
		Analytics.event("on-load-login-splash-skipped");
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		
		if (fromInitialLoad) {
			Analytics.event("on-load-login-splash-back-pressed");
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onNewIntent(Intent newIntent)
	{
		// Replaces the stored intent so getIntent() reflects the new launch. fromInitialLoad can
		// only switch on here, so an earlier true survives an intent without the flag, while
		// gotoPlayTab is overwritten either way.
		setIntent(newIntent);
		Bundle extras = getIntent().getExtras();
		
		if (extras == null) {
			extras = new Bundle();
		}

		if (extras.containsKey("from_initial_load") && extras.getBoolean("from_initial_load")) {
			fromInitialLoad = true;
		}
		
		if (extras.containsKey("goto_play_tab") && extras.getBoolean("goto_play_tab")) {
			gotoPlayTab = true;
		} else {
			gotoPlayTab = false;
		}
	}

	public void onDoLogin(View view) {
		Analytics.event("registration-do-login");

		Intent login = new Intent(this, LoginForm.class);
		startActivityForResult(login, StandardLoginRequest);
		
		if (fromInitialLoad)
			Analytics.event("on-load-login-splash-login-clicked");
	}

	public void onDoTryFirst(View view) {
		Analytics.event("registration-do-try-first");
		
		Intent tryFirst = new Intent(this, CheckinHub.class);
		
		// CLEAR_TOP removes any activities above an existing CheckinHub in the task, and this
		// splash also finishes, so Back does not return here; the hub opens on friends_tab.
		tryFirst.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		tryFirst.putExtra("tab", "friends_tab");
		
		startActivity(tryFirst);
		finish();
		
		if (fromInitialLoad)
			Analytics.event("on-load-login-splash-try-first-clicked");
	}
	
	public void onDoRegister(View view) {
		Analytics.event("registration-do-register");
		Intent login = new Intent(this, RegisterForm.class);
		login.putExtra("skipAddFriends", postViral);
		login.putExtra("fromInitialLoad", fromInitialLoad);
		
		// A null view sets from_dialog to true and a button click sets it to false; postViral is
		// passed on as skipAddFriends.
		if (view == null) {
			login.putExtra("from_dialog", true);
		} else {
			login.putExtra("from_dialog", false);
		}
		startActivityForResult(login, RegisterRequest);
		
		if (fromInitialLoad)
			Analytics.event("on-load-login-splash-register-clicked");
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Bundle extras = null;
		
		if (data != null) {
			extras = data.getExtras();
		}
		
		// LoginForm's LOGIN_SUCCESS (29) is translated into this screen's USER_LOGGED_IN (1),
		// because callers of the splash read its own codes.
		if (requestCode == StandardLoginRequest && resultCode == LoginForm.LOGIN_SUCCESS) {
			// Successful normal login, so just forward them along
			setResult(USER_LOGGED_IN);
			
			if (fromInitialLoad) {
				Analytics.event("on-load-login-splash-logged-in");
			}
			
			if (gotoPlayTab) {
				Intent intent = new Intent(this, CheckinHub.class);
				startActivity(intent);
			}
			gotoPlayTab = false;
			
			finish();
		} else if (requestCode == RegisterRequest && resultCode == RegisterForm.SIGNUP_SUCCESS) {
			// Registration was successful from RegisterForm. Finish current
			// activity and move on!
			setResult(NEW_USER);
			
			if (fromInitialLoad) {
				Analytics.event("on-load-login-splash-registered");
				Analytics.onInitialRegistration();
			}
			
			finish();
		} else if (requestCode == RegisterRequest) {

			// Show a new dialog box about Facebook
			facebookLogin = new FacebookLogin(this) {
				@Override
				public void onFacebookLogin(boolean newUser) {
					Analytics.event("dialog-register-back-facebook-success");
					if (newUser) {
						setResult(NEW_USER);
						
						if (fromInitialLoad) {
							Analytics.event("on-load-login-splash-registered");
							Analytics.onInitialRegistration();
						}
					} else {
						setResult(USER_LOGGED_IN);
						
						if (fromInitialLoad) {
							Analytics.event("on-load-login-splash-logged-in");
						}
						if (gotoPlayTab) {
							Intent intent = new Intent(LoginSignupSplash.this, CheckinHub.class);
							startActivity(intent);
						}
						gotoPlayTab = false;
					}
					
					finish();
				}
				
				@Override
				public void onClick() 
				{
					Analytics.event("dalog-register-back-facebook-begin");
				}
				
				@Override
				public void onError()
				{
					Analytics.event("dialog-register-register-back-cancelled");
				}
			};
			
			// Any other RegisterForm result means registration did not complete. facebookLogin is
			// replaced with one that logs the dialog events, and the shown event fires every time
			// even though the dialog appears only once.
			Analytics.event("dialog-register-facebook-back-shown");
			if (tryFacebookShown == false) {
				tryFacebookShown = true;
				
				TryFacebookDialog tfd = new TryFacebookDialog(this, facebookLogin,
						"We don't like forms either!",
						"Why don't you try signing up with Facebook instead?");
					
				tfd.show();
			}
			
			
		} else if (requestCode == 32665 && facebookLogin != null) {
			// Under request code 32665, an access_token extra sends the result to
			// authorizeCallback. Otherwise the register dialog is offered once, and only when the
			// result carries no error extra; null extras also qualify.
			if (extras != null && (extras.keySet().contains("access_token"))) {
				// If there's an access token, then it's a callback from
				// facebook login success
				facebookLogin.authorizeCallback(requestCode, resultCode, data);
			} else {
				// Otherwise we're getting a callback from a failed login
				if (tryRegisterShown == false) {			
					
					if (extras == null || !(extras.containsKey("error"))) {
						tryRegisterShown = true;
						
						TryRegisterDialog trd = new TryRegisterDialog(this);
						trd.show();
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requesting portrait again keeps the screen locked after any configuration change.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}
}
