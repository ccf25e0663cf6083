/*
 * Builds the settings screen from a preference resource and wires each entry to its effect:
 * server-backed account settings, local toggles, one-off actions and logout. For unregistered
 * users, entries that need an account are removed. A shared-preference listener, registered in
 * onCreate and removed in onDestroy, reacts to stored changes. It forwards the popup setting to a
 * bound service, pushes syncable keys to the server and sends display-name edits. Notification
 * options are fetched from the server and added as checkboxes when the reply arrives. The admin
 * pane is detached at start and reattached when a context menu opens on the list.
 */
package com.heyzap.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapService;
import com.heyzap.android.R;
import com.heyzap.android.dialog.GameShareDialog;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.net.SDKCookies;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONObject;

public class UserPreferences extends PreferenceActivity {

	/**
	 * Preference key whose change makes the listener bind HeyzapService and pass the new popup
	 * setting.
	 */
	public static String KEY_POPUP_ENABLED = "popup_enabled";

	/**
	 * Kept so it can be removed at start and added back in onCreateContextMenu.
	 */
	private PreferenceCategory adminPane;

	private SharedPreferences.OnSharedPreferenceChangeListener spChanged;
	/**
	 * Set only for registered users and null otherwise; the display-name default checks for that.
	 */
	private CurrentUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.event("page-viewed-UserPreferences");
		addPreferencesFromResource(R.layout.user_preferences);

		// Defaults for an unregistered user, overwritten from the current user when registered.
		boolean disableFacebook = true;
		boolean isPrivate = false;
		boolean shouldSharePlaysOnFacebook = true;

		final CheckBoxPreference privateAccount = (CheckBoxPreference)this.findPreference("private_account");

		final CheckBoxPreference facebookPlaysShare = (CheckBoxPreference)this.findPreference("share_plays_on_facebook");
		final CheckBoxPreference playNotification = (CheckBoxPreference)this.findPreference("play_notification_enabled");

		Preference heyzapVersion = this.findPreference("heyzap_app_version");
		try {
			// If the lookup fails, it only logs, and the version summary stays as the resource
			// defines it.
			String versionName = getPackageManager().getPackageInfo("com.heyzap.android", 0).versionName;
			heyzapVersion.setSummary(versionName);
		}
		catch (Exception e) {
			Logger.log(e);
		}

		//disable a preference based on login state
		if (CurrentUser.isRegistered()) {
			this.user = CurrentUser.get();
			disableFacebook = !user.isFacebookConnected();
			if (user.isTwitterConnected()) {}

			String displayName = user.getDisplayName();
			isPrivate = user.isPrivate();
			shouldSharePlaysOnFacebook = user.shouldSharePlaysWithFacebook();
			EditTextPreference dnPref = (EditTextPreference)findPreference("displayname_text");
			dnPref.setText(displayName);
		}
		else {
			// Hides the account-only groups, so unregistered users see no privacy, sharing,
			// display name or auto check-in entries.
			getPreferenceScreen().removePreference(findPreference("privacy_prefs"));
			getPreferenceScreen().removePreference(findPreference("sharing_prefs"));
			getPreferenceScreen().removePreference(findPreference("displayname_text"));
			getPreferenceScreen().removePreference(findPreference("auto_checkin_prefs_screen"));
		}

		//synchronize private account setting
		privateAccount.setChecked(isPrivate);
		privateAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (privateAccount == preference) {
					// The checkbox has already toggled by the time the click listener runs, so
					// isChecked gives the newly requested value.
					final boolean isPrivate = privateAccount.isChecked();
					Logger.log(isPrivate);
					HeyzapRequestParams rParams = new HeyzapRequestParams("private", String.valueOf(isPrivate));
					HeyzapRestClient.post(UserPreferences.this, "private", rParams, new HeyzapResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							// The local user is updated only after the server accepts the change.
							user.setIsPrivate(isPrivate);
						}

						@Override
						public void onFailure(Throwable e) {
							// Puts the checkbox back to its state before the click. setChecked
							// fires no click, so nothing is sent again.
							privateAccount.setChecked(!isPrivate);
						}
					}.setLoadingText(UserPreferences.this, "Updating status...")
					);
				}
				return true;
			}
		});

		Preference tuboGameShare = findPreference("turbo_game_share");
		tuboGameShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				GameShareDialog.turbo();
				Toast.makeText(UserPreferences.this, "done", Toast.LENGTH_LONG).show();
				return true;
			}
		});

		Preference reauthShown = findPreference("facebook_reauth_shown");
		reauthShown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Zeroes reauth_requested_at in the "facebook" preferences, committed through
				// PrefsUtils.asyncCommit.
				PrefsUtils.asyncCommit(PrefsUtils.getPrefs("facebook").edit().putLong("reauth_requested_at", 0));
				return true;
			}
		});


		Preference selfDestruct = findPreference("self_destruct");
		selfDestruct.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Queues eight short toasts that show one after another and end with a failure
				// message; nothing else happens.
				Toast.makeText(UserPreferences.this, "5", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "4", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "3", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "2", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "1", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "0", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "...", Toast.LENGTH_SHORT).show();
				Toast.makeText(UserPreferences.this, "self destruct failed", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		facebookPlaysShare.setChecked(shouldSharePlaysOnFacebook);
		facebookPlaysShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(facebookPlaysShare == preference) {
					// The checkbox's new checked state is written straight onto the current user
					// object.
					CurrentUser.get().setSharePlaysWithFacebook(facebookPlaysShare.isChecked());
				}
				return true;
			}
		});

		// This sets how the view behaves once the entry is disabled; it does not itself change
		// whether the entry is enabled.
		facebookPlaysShare.setShouldDisableView(disableFacebook);

		//save admin prefs pane
		adminPane = (PreferenceCategory)findPreference("admin_pane");
		// A long press on the list opens a context menu, and onCreateContextMenu puts this pane
		// back.
		getPreferenceScreen().removePreference(adminPane);
		registerForContextMenu(getListView());

		spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
				//user wants to change status of foreground process watchers


				if(key.equals(UserPreferences.KEY_POPUP_ENABLED)) {
					Intent mIntent = new Intent();
					mIntent.setAction("com.heyzap.android.HeyzapService");
					ServiceConnection mConnection = new ServiceConnection() {
						public void onServiceConnected(ComponentName className, IBinder service) {
							// called when the service is bound
							HeyzapService.ProcessWatcherBinder binder = (HeyzapService.ProcessWatcherBinder)service;
							binder.setGamePopupEnabled(sharedPreferences.getBoolean(key, true));
						}
						public void onServiceDisconnected(ComponentName className) {}
					};
					bindService(new Intent(UserPreferences.this, HeyzapService.class), mConnection, Context.BIND_AUTO_CREATE);
				}

				//propagate preferences to server if necessary
				if(PrefsUtils.prefShouldBeSynced(key)) {
					PrefsUtils.pushPrefToRemote(key);
				}

				if(key.equals("displayname_text")) {
				}

				//propagate display_name update to server
				if(key.equals("displayname_text")) {
					//default to current user
					String defaultValue = user!=null?user.getDisplayName():"";
					String newDisplayName = sharedPreferences.getString(key, defaultValue);
					onDisplayNameChanged(newDisplayName);
				}

			}
		};
		// The preference screen stores its values in the default shared preferences, so edits made
		// here reach spChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(spChanged);

		playNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if(playNotification==preference) {
					HeyzapService.onPlayNotification(UserPreferences.this);
				}
				return true;
			}
		});

		Preference logout = findPreference("heyzap_logout");
		logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				HeyzapRestClient.post(UserPreferences.this, "logout", new HeyzapResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// The logout reply becomes the new current user. Cached likes and SDK
						// cookies are then cleared before the screen closes.
						CurrentUser.setFromJson(response);
						StreamItem.clearRecentLikes();
						SDKCookies.clearCookies(UserPreferences.this);
						Toast.makeText(UserPreferences.this, "Logged out!", Toast.LENGTH_LONG).show();
						UserPreferences.this.finish();
					}
				}.setLoadingText(UserPreferences.this, "Logging out...")
				);
				// Returning false reports the click as not handled, while the logout request is
				// already under way.
				return false;
			}
		});

		Preference viewTos = findPreference("heyzap_terms");
		viewTos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.gameportal.example/legal/terms") );
				UserPreferences.this.startActivity(browserIntent);
				return true;
			}
		});

		//populate notification-specific prefs which are hosted on server
		HeyzapRestClient.get(HeyzapApplication.getContext(), "get_user_customizable_prefs", null, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {
				PreferenceCategory prefCategory = (PreferenceCategory) findPreference("notification_prefs");

				try {
					if(jobj.has("preferences")) {
						JSONArray prefs = jobj.getJSONArray("preferences");
						for(int i=0; i<prefs.length(); i++) {
							JSONObject pref = (JSONObject) prefs.get(i);
							// Only entries in the "notification" category are shown. Each row uses
							// the server's key, so changes to it also reach spChanged.
							if(pref.get("category").equals("notification")) {
								CheckBoxPreference pref2 = new CheckBoxPreference(UserPreferences.this);
								pref2.setTitle((String)pref.get("title"));
								pref2.setSummary((String)pref.get("summary"));
								pref2.setKey((String)pref.get("key"));
								pref2.setChecked(pref.getBoolean("value"));
								prefCategory.addPreference(pref2);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable e) {}

		});
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Every time a context menu opens, the admin pane is added back to the screen.
		getPreferenceScreen().addPreference(adminPane);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the listener stops once the screen is
		// destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(spChanged);
		super.onDestroy();
	}

	private void onDisplayNameChanged(String displayName) {
		// Reloading the current user on success picks up the name as the server stored it.
		HeyzapRequestParams rParams = new HeyzapRequestParams("new_display_name", displayName);
		HeyzapRestClient.post(this, "set_user_display_name", rParams, new HeyzapResponseHandler() {

			@Override
			public void onSuccess(JSONObject obj) {
				CurrentUser.load();
			}

			@Override
			public void onFailure(Throwable e) {
				//if it fails then refresh user (to fix displayname)
				CurrentUser.load();
			}

		}.setLoadingText(this, "Updating status...")
		);
	}


}
