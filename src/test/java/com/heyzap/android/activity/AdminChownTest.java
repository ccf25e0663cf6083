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
import org.robolectric.shadows.ShadowToast;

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
		View submit = form.getChildAt(form.getChildCount() - 1);
		submit.performClick();
		StandIn.await(() -> "You are now cat".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("admin", standIn.server.last("/chown").params.get("admin_user"));
		assertEquals("secret", standIn.server.last("/chown").params.get("password"));
		assertEquals("cat", standIn.server.last("/chown").params.get("new_user"));
	}
}
