/*
 * Profile tab for the current user that switches between the inherited profile view and a
 * login/register splash. A static UserChangedListener, registered once when the class loads,
 * weakly refers to the latest instance and reruns whenLoggedIn or whenLoggedOut on its UI thread
 * when the user changes. The login and register forms are started for result, and a success code
 * in onActivityResult also leads to whenLoggedIn. resetActionButtons rebuilds the parent's action
 * bar on each resume or state change and refreshes the profile when it is stale or dirty.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.onboarding.AddGamesActivity;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;

import java.lang.ref.WeakReference;

public class YouTab extends UserProfile {

	/**
	 * Request codes for the login and register forms; onActivityResult matches on these.
	 */
	private static final int LOGIN_RESULT = 20;
	private static final int REGISTER_RESULT = 21;
	/**
	 * Compared in onLoginComplete to resume adding friends after a login.
	 */
	private static final int ADD_FRIENDS_LOGIN = 41;
	private HeyzapRequestParams userParams;
	private FacebookLogin facebookLogin;

	/**
	 * Used as both the item id and the ordering of the onboarding menu entry.
	 */
	private static final int MENU_USER_ONBOARDING = 5555;

	/**
	 * Static, so one listener serves every instance; setActivity repoints it at the newest one.
	 */
	private static UserChangedListener userChangedListener = new UserChangedListener();
	static {
		CurrentUser.registerUserChangedListener(userChangedListener);
	}
	
	static class UserChangedListener extends CurrentUser.UserChangedListener {
		/**
		 * A weak reference so the listener does not keep a finished tab alive; get() may return
		 * null, and that case is skipped.
		 */
		WeakReference<YouTab> currentYouTabRef;
		private UserChangedListener() {
		}
		public void setActivity(YouTab youTab) {
			currentYouTabRef = new WeakReference<YouTab>(youTab);
		}
		@Override
		public void onUserChanged(User user) {
			if(currentYouTabRef != null) {
				final YouTab currentYouTab = currentYouTabRef.get();
				if(currentYouTab != null) {
					currentYouTab.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							currentYouTab.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							if (CurrentUser.isRegistered()) {
								currentYouTab.setUser(CurrentUser.get(), false);
								currentYouTab.whenLoggedIn();
							} else {
								currentYouTab.whenLoggedOut();
							}
						}
					});
				}
			}
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.user = CurrentUser.get();
		this.showHeaderBar = false;

		super.onCreate(savedInstanceState);

		// Points the shared listener at this instance so later user changes update it.
		userChangedListener.setActivity(this);
		
		if (!CurrentUser.isRegistered()) {
			whenLoggedOut();
		} else {
			// The action bar lives in the parent activity's layout, so this tab must have a
			// parent; a missing bar is tolerated.
			ActionBarView actionBar = (ActionBarView)getParent().findViewById(R.id.action_bar);
			if (actionBar != null) {
				actionBar.clearActionButtons();
				actionBar.addMenuButton(this);
				actionBar.addNotificationsButton();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}
		
	    // Login and register success both call whenLoggedIn; request 32665 reaches the Facebook
	    // helper only when it exists and the returned data holds an "access_token".
	    if (requestCode == LOGIN_RESULT && resultCode == LoginForm.LOGIN_SUCCESS) {
	    	this.whenLoggedIn();
	    }
	    else if (requestCode == REGISTER_RESULT && resultCode == RegisterForm.SIGNUP_SUCCESS) {
	    	this.whenLoggedIn();
		} else if (requestCode == 32665 && this.facebookLogin != null
			    	&& extras != null && extras.keySet().contains("access_token")) {
			this.facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Either branch ends in resetActionButtons, which applies its own five-minute staleness
		// check before refreshing.
		if (CurrentUser.isRegistered() && 
			(Utils.olderThanXMinutes(this.lastRefresh, 10.0) || CurrentUser.get().isDirty())) {
			//the profile hasn't been refreshed for a while, or
			//is dirty from being changed by another activity
			this.resetActionButtons();
		} else {
			//reset action buttons even if the tab is refreshed, so when coming back we re-add the buttons
			this.resetActionButtons();
		}
		
		// Feedlettes are redrawn only if the feed has already been loaded.
		if (this.feed != null && this.feed.wasLoadCalled()) {
			this.feed.redrawFeedlettes();
		}
	}
	
	/**
	 * Safe to call with or without the splash shown: the splash is removed only if found, and init
	 * runs only if the main frame exists.
	 */
	public void whenLoggedIn() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		LinearLayout frames = (LinearLayout) findViewById(R.id.frames);
		LinearLayout loginSplash = (LinearLayout) findViewById(R.id.install_splash);
		if (loginSplash != null) {
			frames.removeView(loginSplash);
		}
		
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		if (mainFrame != null) {
			mainFrame.setVisibility(View.VISIBLE);
			init();
		}
		resetActionButtons();
	}
	
	/**
	 * Hides the profile, inflates a fresh splash with login and register buttons, clears the user,
	 * logs the event, then wires the Facebook button on that splash.
	 */
	public void whenLoggedOut() {
		LinearLayout frames = (LinearLayout)findViewById(R.id.frames);
		FrameLayout mainFrame = (FrameLayout)findViewById(R.id.main_frame);
		if (mainFrame != null) {
			mainFrame.setVisibility(View.GONE);
		}
		LinearLayout loginSplash = (LinearLayout)getLayoutInflater().inflate(R.layout.install_splash, null);
		loginSplash.findViewById(R.id.login_long).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onDoLogin(v);
			}});
		loginSplash.findViewById(R.id.register).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onDoRegister(v);
			}});
		clearUser();
		frames.addView(loginSplash, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	    Analytics.event("youtab-not-loggedin");
		CheckinHub.hideRealtimeNotification();

    	// The Facebook helper is created once and reused; phone number and email are attached only
    	// then.
    	if (facebookLogin == null) {
		    facebookLogin = new FacebookLogin(this) {
				@Override
				public void onFacebookLogin(boolean newUser) {
			    	Analytics.event("youtab-registration-facebook-success");
					// A new Facebook user is sent to AddGamesActivity and this tab finishes; a
					// returning user stays here.
					if (newUser) {
						Intent intent = new Intent(YouTab.this, AddGamesActivity.class);
						YouTab.this.startActivity(intent);
						YouTab.this.finish();
					}
				}
		    	
				@Override
		    	public void onClick() {
					Analytics.event("youtab-registration-facebook-begin");
				}

				@Override
		    	public void onError() {
			    	Analytics.event("youtab-registration-facebook-error");
				}
		    };
		    this.facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
		    this.facebookLogin.addParams("email", ContactCache.getEmailAddress());
    	}
	    // Called on every logout because each call inflates a new splash whose button needs
	    // wiring.
	    this.facebookLogin.setupFacebookButton(R.id.facebookRegisterButton);
		resetActionButtons();		
	}
	
	public void resetActionButtons() {
		ActionBarView actionBar = (ActionBarView)getParent().findViewById(R.id.action_bar);
		if (actionBar != null) {
			actionBar.clearActionButtons();
			actionBar.addMenuButton(this);
			actionBar.addNotificationsButton();
			// Refreshes a registered profile when the last refresh is over five minutes old or the
			// user is dirty, e.g. last refreshed six minutes ago triggers onRefresh.
			if (CurrentUser.isRegistered() && 
					(Utils.olderThanXMinutes(this.lastRefresh, 5.0) || CurrentUser.get().isDirty())) {
				//if the profile hasn't been refreshed for a while, or
				//if the profile is dirty from being changed by another activity,
				//refresh the profile
				this.onRefresh();
			}
			// The settings cog is added only for a registered user.
			if (CurrentUser.isRegistered()) {
				actionBar.addCogButton(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onSettingsClick(v);
					}});
			}
		}
	}
	
	@Override
	public int getMenuOptions() {
		// Options are bit flags combined with OR; feedback is always present, registered users add
		// the 0x49 set and others add forgotten-password.
		int options = MENU_SEND_FEEDBACK;
		if (CurrentUser.isRegistered()) {
			options |= 0x49;
		} else {			
			options |= MENU_FORGOTTEN_PASSWORD;
		}
		return options;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retval = super.basePrepareOptionsMenu(menu);
		
	    // The onboarding entry is added only for users who are not registered.
	    if (!CurrentUser.isRegistered()) {
	        menu.add(0, MENU_USER_ONBOARDING, MENU_USER_ONBOARDING, "Introduction Screen")
	        	.setIcon(android.R.drawable.ic_media_play);
	    }

		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case MENU_USER_ONBOARDING: {
				this.onUserOboarding();
				handled = true;
				break;
			}
			default: {
				// Every other item goes to the inherited handler, whose return value is passed
				// back.
				handled = super.baseOptionsItemSelected(item);
			}
		}		
		return handled;
	}
	
	public void onUserOboarding() {
	    Intent intent = new Intent(YouTab.this, LoginSignupSplash.class);
	    startActivity(intent);
	}

	@Override
	public void onLogoutComplete() {
		super.onLogoutComplete();
		this.whenLoggedOut();
	}

	@Override
	public void onLoginComplete(int requestCode, int resultCode) {
		// A login started from add-friends resumes that action with a null view; any other login
		// only logs success.
		if (requestCode == ADD_FRIENDS_LOGIN) {
			onAddFriends(null);
		} else  {
		    Analytics.event("youtab-login-success");
		}
	}
	
	@Override
	public void onProfileImageClick(View v) {
		// Without a profile picture a tap goes straight to choosing one instead of the inherited
		// behaviour.
		if (CurrentUser.get().hasProfilePicture()) {
			super.onProfileImageClick(v);
		} else {
			onChooseProfileImage(null);
		}
	}

	public void onDoLogin(View view) {
	    Analytics.event("registration-do-login");
	    Intent login = new Intent(this, LoginForm.class);
	    startActivityForResult(login, LOGIN_RESULT);
	}

	public void onDoRegister(View view) {
	    Analytics.event("registration-do-register");
	    Intent login = new Intent(this, RegisterForm.class);
	    // A null view marks a call made from code rather than a tap, passed to the form as
	    // "from_dialog" true.
	    if (view == null) {
	    	login.putExtra("from_dialog", true);
	    } else {
	    	login.putExtra("from_dialog", false);
	    }
	    startActivityForResult(login, REGISTER_RESULT);
	}
}
