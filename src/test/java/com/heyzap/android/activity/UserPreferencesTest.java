package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.widget.ListAdapter;

import com.heyzap.android.StandIn;
import com.heyzap.android.util.PrefsUtils;
import com.heyzap.stub.ApiServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void forgetEarlierTestsPrefs() throws Exception {
		// PrefsUtils keeps the first default prefs it sees; in one JVM that is an earlier test's.
		Field cached = PrefsUtils.class.getDeclaredField("defaultSharedPreferences");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void notificationPrefsLoadFromTheServerAndAChangeIsPosted() throws Exception {
		standIn.signIn();
		UserPreferences prefs = Robolectric.buildActivity(UserPreferences.class).setup().get();
		PreferenceCategory notifications = (PreferenceCategory) prefs.findPreference("notification_prefs");
		StandIn.await(() -> notifications.getPreferenceCount() == 1);

		CheckBoxPreference follower = (CheckBoxPreference) notifications.getPreference(0);
		assertEquals("New followers", follower.getTitle());
		assertTrue(follower.isChecked());
		assertEquals("Ann Player", ((android.preference.EditTextPreference) prefs.findPreference("displayname_text")).getText());

		ListAdapter items = prefs.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == follower) {
				prefs.getListView().performItemClick(null, i, 0);
			}
		}
		StandIn.await(() -> standIn.server.last("/set_user_preference") != null);

		ApiServer.Request change = standIn.server.last("/set_user_preference");
		assertEquals("notify_new_follower", change.params.get("preference"));
		assertEquals("false", change.params.get("value"));
	}
}
