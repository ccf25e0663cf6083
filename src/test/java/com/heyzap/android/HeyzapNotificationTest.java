package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.view.ActionBarView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeyzapNotificationTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void pollingPostsWhatTheStandInAnswersAndATapOpensItsTarget() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		HeyzapNotification.checkNotifications(context);
		StandIn.await(() -> shadowOf(manager).getNotification(5) != null);
		assertEquals("device", standIn.server.last("/get_notifications").params.get("context"));
		StandIn.await(() -> ActionBarView.getNotificationCount() == 2);

		Notification posted = shadowOf(manager).getNotification(5);
		assertEquals("Bob Gamer is now following you", shadowOf(posted).getContentText());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		NotificationProxy proxy = Robolectric.buildActivity(NotificationProxy.class, tap).setup().get();
		StandIn.await(() -> standIn.server.last("/in_game_api/notifications/register_click") != null);
		assertEquals("follow", standIn.server.last("/in_game_api/notifications/register_click").params.get("notification_type"));

		Intent target = shadowOf(proxy).getNextStartedActivity();
		assertEquals(NotificationCenter.class.getName(), target.getComponent().getClassName());
		assertEquals("notifications", target.getStringExtra("destination"));
	}

	@Test
	public void theOngoingPlayNotificationOpensThePlayTab() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		OngoingPlayNotification.EnsureNotification(context);
		StandIn.await(() -> shadowOf(manager).getNotification(2) != null);

		Notification ongoing = shadowOf(manager).getNotification(2);
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, ongoing.flags);
		Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
		assertEquals("com.heyzap.android.activity.CheckinHub", tap.getComponent().getClassName());
		assertEquals("play_tab", tap.getStringExtra("tab"));
		assertNotNull(ongoing.contentView);
	}
}
