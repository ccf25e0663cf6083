/*
 * Sends the notifications-poll broadcast with a category and checks that the /get_notifications
 * request it causes names that category as from_daily_timer.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetNotificationsReceiverTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theEveningAlarmPollsWithItsTimer() {
		Context context = RuntimeEnvironment.getApplication();
		// the broadcast HeyzapService's evening alarm sends
		context.sendBroadcast(new Intent("com.heyzap.android.GET_NOTIFICATIONS").addCategory("evening"));
		StandIn.await(() -> standIn.server.last("/get_notifications") != null);
		// Which timer fired travels as the intent's category rather than as an extra, and the poll
		// forwards it unchanged as the parameter value.
		assertEquals("evening", standIn.server.last("/get_notifications").params.get("from_daily_timer"));
	}
}
