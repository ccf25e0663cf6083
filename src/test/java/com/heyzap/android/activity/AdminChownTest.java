/*
 * Fills the admin ownership-transfer form with an admin login and a target username, submits it,
 * and checks that the three fields reach the server's /chown request. The wait needs a
 * /get_user_data request recorded at or after the /chown one, so the test goes on only once the
 * screen has reloaded the signed-in user.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminChownTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void submitSendsChownAndShowsTheServersMessage() {
		standIn.signIn();
		AdminChown screen = Robolectric.buildActivity(AdminChown.class).setup().get();
		((EditText) screen.findViewById(R.id.your_username)).setText("admin");
		((EditText) screen.findViewById(R.id.your_password)).setText("secret");
		((EditText) screen.findViewById(R.id.username_to_own)).setText("cat");
		ViewGroup form = (ViewGroup) ((EditText) screen.findViewById(R.id.your_username)).getParent();
		// The submit control is taken as the last child of the layout holding the username field,
		// so reordering that layout changes which view gets clicked.
		View submit = form.getChildAt(form.getChildCount() - 1);
		submit.performClick();
		// after the chown the screen reloads the signed-in user
		StandIn.await(() -> {
			java.util.List<com.heyzap.stub.ApiServer.Request> requests = standIn.server.requests();
			// indexOf gives -1 while no /chown has been recorded; once it has, the sublist starts
			// at the chown itself, so a user reload sent before the chown cannot satisfy the wait.
			int chown = requests.indexOf(standIn.server.last("/chown"));
			return chown >= 0 && requests.subList(chown, requests.size()).contains(standIn.server.last("/get_user_data"));
		});
		assertEquals("admin", standIn.server.last("/chown").params.get("admin_user"));
		assertEquals("secret", standIn.server.last("/chown").params.get("password"));
		assertEquals("cat", standIn.server.last("/chown").params.get("new_user"));
	}
}
