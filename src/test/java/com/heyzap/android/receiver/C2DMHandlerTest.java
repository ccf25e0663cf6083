/*
 * Drives the push-messaging receiver with two broadcasts. A registration intent carrying a
 * registration id must lead to a POST to /register_device and to the returned handle being stored
 * in shared preferences. A receive intent must then start a notifications poll.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMHandlerTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void registrationSendsRegisterDeviceAndAPushPolls() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory("com.heyzap.android").putExtra("registration_id", "gcm-42"));
		// Registration finishes off the test thread, so the test waits on isRegistered before it
		// reads the recorded request.
		StandIn.await(() -> C2DMHandler.isRegistered());
		ApiServer.Request register = standIn.server.last("/register_device");
		assertEquals("POST", register.method);
		assertEquals("gcm-42", register.params.get("registration_id"));
		assertEquals("true", register.params.get("gcm"));
		// The handle from the register answer must be saved in that preferences file under the
		// versioned gcm key.
		assertEquals("handle-1", context.getSharedPreferences("com.google.android.c2dm_gcm", 0).getString("heyzap_c2dm_handle_v2_gcm", null));

		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.heyzap.android"));
		StandIn.await(() -> standIn.server.last("/get_notifications") != null);
		// The push carries no extras, so receiving it is by itself enough to start the poll, and
		// the poll sends the device's local hour.
		assertTrue(standIn.server.last("/get_notifications").params.containsKey("local_hour"));
	}
}
