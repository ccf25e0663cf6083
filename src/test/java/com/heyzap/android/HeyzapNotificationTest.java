/*
 * Robolectric tests of status-bar notifications against the stub server.
 * HeyzapNotification.checkNotifications polls get_notifications and posts what comes back, and a
 * tap sends the content intent through NotificationProxy. NotificationProxy reports the click to
 * register_click and starts the screen that fits the notification. Tests read posts by id from the
 * shadow NotificationManager, and standIn.answer swaps in a get_notifications reply of the test's
 * own before polling. StandIn.await keeps the main looper running until the background results
 * land.
 */
package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.heyzap.android.activity.CheckinHub;
import com.heyzap.android.activity.GameDetails;
import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.model.Game;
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
		// With the stub's default reply, the follow notification is expected under id 5.
		StandIn.await(() -> shadowOf(manager).getNotification(5) != null);
		assertEquals("device", standIn.server.last("/get_notifications").params.get("context"));
		// The action-bar count is checked apart from the posting, so it gets its own wait; the
		// default reply should leave it at 2.
		StandIn.await(() -> ActionBarView.getNotificationCount() == 2);

		Notification posted = shadowOf(manager).getNotification(5);
		assertEquals("Bob Gamer is now following you", shadowOf(posted).getContentText());
		// getSavedIntent gives the intent wrapped in the PendingIntent without sending it, and the
		// proxy is built straight from that intent.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		NotificationProxy proxy = Robolectric.buildActivity(NotificationProxy.class, tap).setup().get();
		// The click is reported in the background, so its request is awaited before its type is
		// read.
		StandIn.await(() -> standIn.server.last("/in_game_api/notifications/register_click") != null);
		assertEquals("follow", standIn.server.last("/in_game_api/notifications/register_click").params.get("notification_type"));

		// The screen the proxy goes on to is taken from the proxy's own record of started
		// activities.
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
		// The flags must be exactly these two: the entry can't be cleared by the user and carries
		// no other flag.
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, ongoing.flags);
		Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
		assertEquals("com.heyzap.android.activity.CheckinHub", tap.getComponent().getClassName());
		assertEquals("play_tab", tap.getStringExtra("tab"));
		// A content view means the entry uses a custom layout rather than the standard title and
		// text.
		assertNotNull(ongoing.contentView);
	}

	@Test
	public void theGameOfTheDayTakesEntryZeroPlainOrRichAndATapOpensItsMarketPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Shared by both replies: game_package feeds the market link and register_click, and
		// androidContentTitle feeds the title.
		String game = "\"game_package\": \"com.example.spaceracer\", \"androidContentTitle\": \"Game of the day\", "
				+ "\"game\": {\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}";
		// The expected link is the game's package plus a referrer given as one URL-encoded query
		// value.
		String market = "market://details?id=com.example.spaceracer&referrer=utm_source%3Dheyzap%26utm_medium%3Dmobile%26utm_campaign%3Dgame_of_the_day";

		standIn.answer("get_notifications", "{\"status\": 200, \"notifications\": [{\"id\": 9, \"type\": \"game_of_the_day\", "
				+ "\"message\": \"Race through the stars\", \"data\": {" + game + "}}]}");
		HeyzapNotification.checkNotifications(context);
		// Entry id 9 is expected to be posted under notification id 0, not under its own id.
		StandIn.await(() -> shadowOf(manager).getNotification(0) != null);
		Notification plain = shadowOf(manager).getNotification(0);
		assertEquals("Game of the day", shadowOf(plain).getContentTitle());
		assertEquals("Race through the stars", shadowOf(plain).getContentText());
		Intent target = tap(plain);
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals(market, target.getDataString());
		assertEquals("com.example.spaceracer", standIn.server.last("/in_game_api/notifications/register_click").params.get("game_package"));

		// Clearing the first post makes the next wait hold until the rich post arrives, instead of
		// passing at once on the old one.
		manager.cancelAll();
		standIn.answer("get_notifications", "{\"status\": 200, \"notifications\": [{\"id\": 9, \"type\": \"game_of_the_day\", "
				+ "\"message\": \"Race through the stars\", \"data\": {\"rich_notification\": \"true\", " + game + "}}]}");
		HeyzapNotification.checkNotifications(context);
		StandIn.await(() -> shadowOf(manager).getNotification(0) != null);
		Notification rich = shadowOf(manager).getNotification(0);
		// Inflating the RemoteViews gives the rich layout's views, which Screen.texts reads in
		// order: title, then game name.
		View shown = rich.contentView.apply(context, null);
		assertEquals(java.util.Arrays.asList("Game of the day", "Space Racer"), Screen.texts(shown));
		assertEquals(market, tap(rich).getDataString());
	}

	@Test
	public void aTapOpensTheScreenTheNotificationsTypeOrLinkNames() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Four entries, each expected under its own id, whose tap targets follow the type (pm,
		// never_registered) or the action_uri (news, pwf).
		standIn.answer("get_notifications", "{\"status\": 200, \"display_num\": 3, \"notifications\": ["
				+ "{\"id\": 1, \"type\": \"pm\", \"message\": \"Bob Gamer sent you a message\"},"
				+ "{\"id\": 6, \"type\": \"never_registered\", \"message\": \"Sign up to save your games\"},"
				+ "{\"id\": 7, \"type\": \"news\", \"message\": \"What's new\", \"action_uri\": \"http://example.com/news\"},"
				+ "{\"id\": 8, \"type\": \"pwf\", \"message\": \"Bob Gamer wants to play Space Racer\", "
				+ "\"action_uri\": \"heyzap://game/101?launch_if_available&other_user=bob\", "
				+ "\"data\": {\"game\": {\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}}}]}");
		HeyzapNotification.checkNotifications(context);
		// Waits on the id of the last entry in the reply.
		StandIn.await(() -> shadowOf(manager).getNotification(8) != null);

		Intent inbox = tap(shadowOf(manager).getNotification(1));
		assertEquals(NotificationCenter.class.getName(), inbox.getComponent().getClassName());
		assertEquals("inbox", inbox.getStringExtra("destination"));
		Intent hub = tap(shadowOf(manager).getNotification(6));
		assertEquals(CheckinHub.class.getName(), hub.getComponent().getClassName());
		assertEquals("you_tab", hub.getStringExtra("tab"));
		Intent browser = tap(shadowOf(manager).getNotification(7));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/news", browser.getDataString());
		Intent game = tap(shadowOf(manager).getNotification(8));
		assertEquals("heyzap://game/101?launch_if_available&other_user=bob", game.getDataString());
		assertEquals("Space Racer", ((Game) game.getParcelableExtra("game")).getName());
		ResolveInfo page = context.getPackageManager().resolveActivity(game, 0);
		assertEquals(GameDetails.class.getName(), page.activityInfo.name);
	}

	/** Taps the status-bar entry, as the status bar sends it: what NotificationProxy starts. */
	private static Intent tap(Notification posted) throws Exception {
		// Sending records the wrapped intent as started on the application; the proxy is built
		// from that intent, and whatever the proxy starts is what gets returned.
		posted.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NotificationProxy proxy = Robolectric.buildActivity(NotificationProxy.class, tap).setup().get();
		return shadowOf(proxy).getNextStartedActivity();
	}
}
