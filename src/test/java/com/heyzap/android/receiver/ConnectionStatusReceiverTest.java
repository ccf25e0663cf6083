/*
 * Checks that a connectivity broadcast flagged as having no connection clears the static
 * isConnected flag that the activity base class keeps for its screens.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.heyzap.android.activity.HeyzapActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusReceiverTest {
	@Test
	public void aLostConnectionIsRecordedForTheScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Running the queued main-looper work means the receiver has handled the broadcast before
		// the flag is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The field is private, so it is read by reflection, and passing null to get works because
		// the field is static.
		Field connected = HeyzapActivity.class.getDeclaredField("isConnected");
		connected.setAccessible(true);
		assertEquals(false, connected.get(null));
	}
}
