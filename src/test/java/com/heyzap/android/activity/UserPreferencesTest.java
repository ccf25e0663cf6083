/*
 * Tests the preferences screen: notification options loaded from the server into a category, the
 * display name, the private account setting, the play-game notification toggle, and log out. Each
 * test signs in and builds the screen fresh. Preferences are tapped by finding their row in the
 * list adapter and clicking it by position, because preferences are not views. Before each test,
 * the cached default prefs in PrefsUtils are cleared so no test reads another's stored values.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.stub.ApiServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void forgetEarlierTestsPrefs() throws Exception {
		// PrefsUtils keeps the first default prefs it sees; in one JVM that is an earlier test's.
		Field cached = PrefsUtils.class.getDeclaredField("defaultSharedPreferences");
		// Set to null so the next read is not served from an earlier test's prefs object.
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void notificationPrefsLoadFromTheServerAndAChangeIsPosted() throws Exception {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		PreferenceCategory notifications = (PreferenceCategory) prefs.findPreference("notification_prefs");
		// The category is filled from the server's answer, so the test waits until it holds its
		// one notification option.
		StandIn.await(() -> notifications.getPreferenceCount() == 1);

		CheckBoxPreference follower = (CheckBoxPreference) notifications.getPreference(0);
		assertEquals("New followers", follower.getTitle());
		assertTrue(follower.isChecked());
		assertEquals("Ann Player", ((android.preference.EditTextPreference) prefs.findPreference("displayname_text")).getText());

		ListAdapter items = prefs.getListView().getAdapter();
		// Walks the adapter inline because the preference is already in hand and is matched by
		// identity rather than looked up by key.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == follower) {
				// A null view is enough because the preference list resolves the clicked item from
				// the position through its adapter.
				prefs.getListView().performItemClick(null, i, 0);
			}
		}
		StandIn.await(() -> standIn.server.last("/set_user_preference") != null);

		ApiServer.Request change = standIn.server.last("/set_user_preference");
		assertEquals("notify_new_follower", change.params.get("preference"));
		// The box started checked, so one tap unchecks it and the change is posted with value
		// false.
		assertEquals("false", change.params.get("value"));
	}

	/** Taps the preference with the key in the screen's list. */
	private static void click(UserPreferences prefs, String key) {
		// Matches each row against the object findPreference returns, clicks the first match by
		// position, and stops there. An unknown key matches no row and ends in the AssertionError
		// below.
		ListAdapter items = prefs.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == prefs.findPreference(key)) {
				prefs.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void aNewDisplayNameIsSentAsSetUserDisplayName() {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		// Clicking an EditTextPreference opens its dialog. The text is typed into the preference's
		// own EditText, and the latest dialog's positive button commits it.
		click(prefs, "displayname_text");
		((EditTextPreference) prefs.findPreference("displayname_text")).getEditText().setText("Ann the Fast");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		StandIn.await(() -> standIn.server.last("/set_user_display_name") != null);
		assertEquals("Ann the Fast", standIn.server.last("/set_user_display_name").params.get("new_display_name"));
	}

	@Test
	public void privateAccountIsSentAsPrivateAndKeptOnTheUser() {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		click(prefs, "private_account");

		// The wait is on CurrentUser, so the test covers the flag being kept on the shared user
		// and not only the request being sent.
		StandIn.await(() -> CurrentUser.get().isPrivate());
		assertEquals("true", standIn.server.last("/private").params.get("private"));
	}

	@Test
	public void playGamesNotificationIsPostedWhenTurnedBackOn() {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		NotificationManager manager = (NotificationManager) prefs.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first tap turns the setting off. The prefs are read with no wait, so the false value
		// must be stored during the click.
		click(prefs, "play_notification_enabled");
		assertFalse(PrefsUtils.getPrefs().getBoolean("play_notification_enabled", true));

		// The second tap turns it back on, and the wait is for the notification posted for the
		// re-enabled setting.
		click(prefs, "play_notification_enabled");
		StandIn.await(() -> shadowOf(manager).getNotification(2) != null);
		assertTrue(PrefsUtils.getPrefs().getBoolean("play_notification_enabled", false));
	}

	@Test
	public void logOutSignsOutAndClosesThePreferences() {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		click(prefs, "heyzap_logout");

		// Logout finishes the screen, so the toast, the /logout request and the registration state
		// are read only after finishing starts.
		StandIn.await(() -> prefs.isFinishing());
		assertEquals("Logged out!", ShadowToast.getTextOfLatestToast());
		assertEquals("POST", standIn.server.last("/logout").method);
		// Logging out leaves the shared CurrentUser no longer registered.
		assertFalse(CurrentUser.isRegistered());
	}
}
