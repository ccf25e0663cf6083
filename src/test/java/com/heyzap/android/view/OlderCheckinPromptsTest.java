/*
 * Builds each older check-in prompt or dialog against the application or a bare activity, shows
 * it, clicks its main control, and checks what follows. The result is either the activity started
 * with its extras, a /checkin request, or a saved preference. started takes the next started
 * activity from the application's shadow and asserts its class.
 */
package com.heyzap.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.CheckinForm;
import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.dialog.CheckinShareDialog;
import com.heyzap.android.dialog.CheckinTutorialDialog;
import com.heyzap.android.dialog.TutorialCompleteDialog;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.PrefsUtils;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older check-in prompts that nothing in the app shows any more: each shown, and its main action. */
@RunWith(RobolectricTestRunner.class)
public class OlderCheckinPromptsTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One game, built from a package name and a title, is shared by the tests that need it.
	 */
	private final Game game = new Game(new com.heyzap.android.model.Package("com.example.spaceracer", "Space Racer"));

	private Intent started(Class<?> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void checkinPromptOpensTheCheckinForm() {
		CheckinPrompt prompt = new CheckinPrompt(app, game, CheckinPrompt.CHECKIN_SHOW);
		prompt.show();
		prompt.findViewById(R.id.checkin_button).performClick();
		// The game reaches the form as a parcelable extra, and its package name must survive the
		// trip.
		assertEquals("com.example.spaceracer", ((Game) started(CheckinForm.class).getParcelableExtra("game")).getPackageName());
	}

	@Test
	public void autoCheckinPromptEditsTheCheckin() {
		AutoCheckinPrompt prompt = new AutoCheckinPrompt(app, game);
		prompt.show();
		prompt.findViewById(R.id.edit_checkin_button).performClick();
		started(CheckinForm.class);
		// Opening the form also closes the prompt.
		assertFalse(prompt.isShowing());
	}

	@Test
	public void checkinCompleteToastOpensTheHub() throws Exception {
		// The toast is given an org.json object that holds only a status of 200.
		CheckinCompleteToast toast = new CheckinCompleteToast(app, game, new org.json.JSONObject("{\"status\": 200}"));
		toast.show();
		toast.findViewById(R.id.popdown_frame).performClick();
		started(CheckinHub.class);
		assertFalse(toast.isShowing());
	}

	@Test
	public void checkinShareDialogChecksInWithTheMessage() {
		standIn.signIn();
		CheckinShareDialog dialog = new CheckinShareDialog(app, game);
		// The analytics entry checkin-type is sent as the request's checkin_type parameter.
		dialog.setAnalyticsParams(new HashMap<String, String>(Collections.singletonMap("checkin-type", "auto")));
		dialog.show();
		((EditText) dialog.findViewById(R.id.checkin_message)).setText("Racing again");
		dialog.findViewById(R.id.btn_done).performClick();

		StandIn.await(() -> standIn.server.last("/checkin") != null);
		assertEquals("Racing again", standIn.server.last("/checkin").params.get("message"));
		assertEquals("auto", standIn.server.last("/checkin").params.get("checkin_type"));
	}

	@Test
	public void checkinTutorialChoosesAGameOnThePlayTab() {
		// A real activity is needed because the next screen is started from it and read back from
		// its shadow.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CheckinTutorialDialog dialog = new CheckinTutorialDialog(activity, false);
		dialog.show();
		dialog.findViewById(R.id.choose_game).performClick();
		assertEquals("play_tab", shadowOf(activity).getNextStartedActivity().getStringExtra("tab"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tutorialCompleteMarksTheTutorialDone() {
		standIn.signIn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TutorialCompleteDialog dialog = new TutorialCompleteDialog(activity);
		dialog.show();
		// The button is found by its label, and the looper is idled so the click's work completes
		// before the checks.
		Screen.find(dialog.getWindow().getDecorView(), "Awesome!").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The done flag is a boolean in the default preferences whose key ends with the signed-in
		// user's name.
		assertTrue(PrefsUtils.getPrefs().getBoolean("tutorial_completed_ann", false));
	}

}
