package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeyzapActivityTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void loggedOut() throws Exception {
		SignedOut.start();
	}

	@Test
	public void forgottenPasswordSendsTheEmail() {
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		shadowOf(form).clickMenuItem(HeyzapActivity.MENU_FORGOTTEN_PASSWORD);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> "Password reset link sent!".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("ann@example.com", standIn.server.last("/forgot").params.get("email"));
	}
}
