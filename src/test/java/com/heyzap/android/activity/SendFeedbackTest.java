/*
 * Sends app feedback from the profile tab. The hub is opened on you_tab, and its embedded YouTab
 * is fetched through the LocalActivityManager. The options menu is prepared into a RoboMenu so the
 * App Feedback item can be found by title and selected. The feedback dialog's text is filled and
 * confirmed, and the test waits for the thank-you toast before checking the message sent to
 * /send_feedback.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void appFeedbackFromTheProfileTabIsSent() {
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, new Intent().putExtra("tab", "you_tab")).setup().get();
		// The tab's activity lives inside the hub's LocalActivityManager under the profile tab id,
		// not as a separately started activity.
		YouTab you = (YouTab) hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB);

		RoboMenu menu = new RoboMenu(you);
		you.onPrepareOptionsMenu(menu);
		MenuItem feedback = null;
		// If no item has that title, feedback stays null and onOptionsItemSelected receives null.
		for (int i = 0; i < menu.size(); i++) {
			if ("App Feedback".equals(menu.getItem(i).getTitle().toString())) {
				feedback = menu.getItem(i);
			}
		}
		you.onOptionsItemSelected(feedback);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Love it");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		StandIn.await(() -> "Thank You!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Love it", standIn.server.last("/send_feedback").params.get("message"));
	}
}
