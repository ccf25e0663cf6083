/*
 * Drives sign-up end to end from a signed-out start. The splash's register button leads to
 * RegisterForm, whose Done posts /register and sets the new user. AddGamesActivity and
 * AddUsersActivity then each post their onboarding choice and hand on to CheckinHub on the play
 * tab. Each screen is built by hand from the intent the previous one asked to start, because
 * Robolectric records started activities without launching them. The second test sets the private
 * static Utils.isDev flag by reflection to reach the test-user fill, and resets it afterwards.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.onboarding.AddGamesActivity;
import com.heyzap.android.onboarding.AddUsersActivity;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.stub.ApiServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterFormTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void signedOut() throws Exception {
		// Resets the shared user to unregistered before every test, so the splash and register
		// form behave as they do for a signed-out user.
		SignedOut.start();
	}

	/**
	 * Takes the next activity the given screen asked to start, fails unless it targets the
	 * expected class, and returns the intent so the caller can build that screen from it. Each
	 * call consumes one recorded start, so calling it twice on one activity reads two different
	 * intents.
	 */
	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void registerGoesOnToAddGamesAddUsersAndThePlayTab() {
		// These extras set up the new-user path that the rest of the test follows through
		// onboarding to the play tab.
		Intent first = new Intent().putExtra("new_user", true).putExtra("goto_play_tab", true)
				.putExtra("from_initial_load", true);
		LoginSignupSplash splash = Robolectric.buildActivity(LoginSignupSplash.class, first).setup().get();
		splash.findViewById(R.id.register).performClick();

		// The form is built from the intent the splash started, so any extras the splash passes on
		// reach RegisterForm as they would on a device.
		RegisterForm form = Robolectric.buildActivity(RegisterForm.class, next(splash, RegisterForm.class)).setup().get();
		((HeyzapEditText) form.findViewById(R.id.username)).setText("newbie");
		((HeyzapEditText) form.findViewById(R.id.email)).setText("newbie@example.com");
		((HeyzapEditText) form.findViewById(R.id.age)).setText("21");
		((HeyzapEditText) form.findViewById(R.id.password)).setText("secret");
		// Done sits in the custom action bar rather than the content layout, so it is found by its
		// label there.
		Screen.find(form.getHeyzapActionBar(), "Done").performClick();
		// The checks below read the /register request and the next started activity, so they run
		// only once the form is finishing.
		StandIn.await(() -> form.isFinishing());

		ApiServer.Request register = standIn.server.last("/register");
		assertEquals("newbie@example.com", register.params.get("email"));
		assertEquals("21", register.params.get("age"));
		// Registration also updates the shared CurrentUser, which the signed-out setup left
		// without a registered profile.
		assertEquals("newbie", CurrentUser.get().getUsername());

		AddGamesActivity games = Robolectric.buildActivity(AddGamesActivity.class, next(form, AddGamesActivity.class)).setup().get();
		// Waits until the suggestions spinner is gone, so the button acts on the loaded
		// suggestions.
		StandIn.await(() -> games.findViewById(R.id.suggested_games_loading).getVisibility() == View.GONE);
		games.findViewById(R.id.add_games_button).performClick();
		StandIn.await(() -> games.isFinishing());
		assertTrue(standIn.server.last("/in_game_api/user/onboarding/mark_games_playing") != null);

		AddUsersActivity users = Robolectric.buildActivity(AddUsersActivity.class, next(games, AddUsersActivity.class)).setup().get();
		StandIn.await(() -> users.findViewById(R.id.suggested_users_loading).getVisibility() == View.GONE);
		users.findViewById(R.id.add_users_button).performClick();
		StandIn.await(() -> users.isFinishing());
		// The follow request sends the chosen usernames in a single parameter; here it is exactly
		// bob.
		assertEquals("bob", standIn.server.last("/in_game_api/user/onboarding/follow").params.get("usernames"));

		Intent hub = next(users, CheckinHub.class);
		assertEquals("play_tab", hub.getStringExtra("tab"));
		assertEquals("user_registration", hub.getStringExtra("source"));
		CheckinHub hubScreen = Robolectric.buildActivity(CheckinHub.class, hub).setup().get();
		// Building the hub from the intent shows that the tab extra actually selects the play tab,
		// not only that it was sent.
		assertEquals(CheckinHub.PLAY_TAB, hubScreen.getTabHost().getCurrentTabTag());
	}

	@Test
	public void inADevBuildTappingTheBackgroundFillsATestUser() throws Exception {
		// a dev build: an odd minor version
		Field dev = Utils.class.getDeclaredField("isDev");
		// isDev is private and static, so reflection switches it on for this test alone. The
		// finally block puts back null, which Field.set accepts only because the field holds an
		// object, not a primitive boolean.
		dev.setAccessible(true);
		dev.set(null, true);
		try {
			// as LoginForm starts it
			RegisterForm form = Robolectric.buildActivity(RegisterForm.class,
					new Intent(RuntimeEnvironment.getApplication(), RegisterForm.class)).setup().get();
			((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0).performClick();
			// Only the prefix of the generated username is fixed. The email and bio are checked as
			// built from whatever the full name turns out to be.
			String username = text(form, R.id.username);
			assertTrue(username.startsWith("test_user_"));
			assertEquals(username + "@example.com", text(form, R.id.email));
			assertEquals("BIO " + username, text(form, R.id.bio));
			assertTrue(((ImageView) form.findViewById(R.id.profile_photo)).getDrawable() != null);
		} finally {
			dev.set(null, null);
		}
	}

	/**
	 * Reads the current text of the field as a String. The id must name a HeyzapEditText, or the
	 * cast fails.
	 */
	private static String text(Activity form, int field) {
		return ((HeyzapEditText) form.findViewById(field)).getText().toString();
	}
}
