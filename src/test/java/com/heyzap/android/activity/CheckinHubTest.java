/*
 * Tests the main tabbed hub: its first-run redirect to the splash screen, tab choice from intent
 * extras, each tab's feed and the server request behind it, the realtime notification banner, and
 * the tabs' search buttons. Most tests go through hubOnTab, which signs in, builds the hub from
 * the app's launcher intent and clicks a tab indicator by index; as the tests use them, 0 is
 * friends, 1 games, 2 play, 3 people and 4 you. A result meant for a tab's activity is routed by
 * reflection through the hub's dispatchActivityResult. Search tests install the SystemSearchables
 * shadow so that each screen finds its searchable.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabWidget;

import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.stub.ApiServer;

import java.time.Duration;
import java.util.Collections;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CheckinHubTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * The package manager's launch intent for the app itself, so the hub starts as it does from
	 * the launcher.
	 */
	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Signed in, the hub from the launcher, on the tab whose indicator is clicked. */
	private CheckinHub hubOnTab(int tab) {
		standIn.signIn();
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, launcher()).setup().get();
		TabWidget tabs = hub.getTabHost().getTabWidget();
		// The index counts indicators in the tab widget's order, and the click switches the tab
		// host to that tab.
		tabs.getChildTabViewAt(tab).performClick();
		return hub;
	}

	@Test
	public void firstRunSignedOutOpensTheSplashAndCloses() throws Exception {
		// A profile marked unregistered, together with showSplash set to true, is the first-run,
		// signed-out case.
		CurrentUser.setFromJson(new JSONObject("{\"profile\": {\"registered\": false}}"));
		CheckinHub.showSplash = true;

		// Only create() runs, which is enough for the hub to start the splash and mark itself
		// finishing.
		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, launcher()).create().get();

		Intent splash = shadowOf((Activity) hub).getNextStartedActivity();
		assertEquals(LoginSignupSplash.class.getName(), splash.getComponent().getClassName());
		// The splash is told it comes from the initial load through from_initial_load.
		assertTrue(splash.getBooleanExtra("from_initial_load", false));
		assertTrue(hub.isFinishing());
	}

	@Test
	public void tabExtraPicksTheTab() {
		standIn.signIn();
		// what a "never_registered" notification opens (HeyzapNotification)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckinHub.class).putExtra("tab", "you_tab");

		CheckinHub hub = Robolectric.buildActivity(CheckinHub.class, intent).setup().get();

		// The extra value you_tab selects the tab tagged PROFILE_TAB, whose child activity is a
		// YouTab and whose window is the view the tab host shows.
		assertEquals(CheckinHub.PROFILE_TAB, hub.getTabHost().getCurrentTabTag());
		assertTrue(hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB) instanceof YouTab);
		assertSame(hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB).getWindow().getDecorView(), hub.getTabHost().getCurrentView());
	}

	@Test
	public void aLinksGamesSubtabIsShownOnceAndTheUsersPickStaysOnReturn() {
		standIn.signIn();
		ActivityController<CheckinHub> hub = Robolectric.buildActivity(CheckinHub.class,
				new Intent().putExtra("tab", "games").putExtra("subtab", "Popular")).setup();
		GameTab games = (GameTab) hub.get().getLocalActivityManager().getActivity(CheckinHub.GAMES_TAB);
		assertEquals("Popular", games.feedToggle.currentFeedTitle);

		Screen.find(games, "Suggested").performClick();
		assertEquals("Suggested", games.feedToggle.currentFeedTitle);
		hub.pause().resume();

		assertEquals("Suggested", games.feedToggle.currentFeedTitle);
	}

	@Test
	public void friendsTabShowsTheFriendsStream() {
		CheckinHub hub = hubOnTab(0);

		Screen.await(hub, "Bob Gamer is playing Space Racer");
		// The friends stream is requested with sort set to recent.
		assertEquals("recent", standIn.server.last("/in_game_api/grouped_stream/grouped_friends_v2").params.get("sort"));
	}

	@Test
	public void statusPostFromFriendsTabReachesWallPost() {
		CheckinHub hub = hubOnTab(0);
		Screen.await(hub, "Bob Gamer is playing Space Racer");
		// Waits for the write prompt so that the status bar has been laid out before it is tapped.
		Screen.await(hub, "Write something...");

		((FriendsTab) hub.getLocalActivityManager().getActivity(CheckinHub.ACTIVITY_TAB)).statusBarView.performClick();
		// The tab asks for a result through the hub, so the compose form's request is recorded on
		// the hub's shadow along with its request code.
		IntentForResult compose = shadowOf((Activity) hub).getNextStartedActivityForResult();
		assertEquals(UserTextEntryForm.class.getName(), compose.intent.getComponent().getClassName());
		// the compose box's answer, routed to the tab that asked as ActivityGroup does (Robolectric's
		// receiveResult would hand it to the hub itself)
		Intent text = new Intent().putExtra("text", "Anyone up for a race?");
		// The arguments follow Activity.dispatchActivityResult: the child's id, which is the tab
		// tag, then request code, result code, data, a null caller and a reason string.
		ReflectionHelpers.callInstanceMethod(hub, "dispatchActivityResult",
				ClassParameter.from(String.class, CheckinHub.ACTIVITY_TAB), ClassParameter.from(int.class, compose.requestCode),
				ClassParameter.from(int.class, UserTextEntryForm.TEXT_ENTRY_DONE), ClassParameter.from(Intent.class, text),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));

		StandIn.await(() -> standIn.server.last("/wall_post") != null);
		ApiServer.Request post = standIn.server.last("/wall_post");
		// The status goes out as a POST with the text as message and the signed-in username as
		// for_username, and afterwards the new status shows in the friends stream.
		assertEquals("POST", post.method);
		assertEquals("Anyone up for a race?", post.params.get("message"));
		assertEquals("ann", post.params.get("for_username"));
		Screen.await(hub, "Ann Player posted a status");
	}

	@Test
	public void gameTabShowsNewGamesNoneOfThemPromoted() {
		CheckinHub hub = hubOnTab(1);

		Screen.await(hub, "Space Racer");
		// No row of the games tab is labelled Promoted, and the feed is requested with the
		// trending filter.
		assertFalse(Screen.texts(hub).contains("Promoted"));
		assertEquals("trending", standIn.server.last("/get_games").params.get("stream_filter"));
	}

	@Test
	public void playTabShowsFriendsAndLeaderboardGames() {
		CheckinHub hub = hubOnTab(2);

		Screen.await(hub, "Space Racer");
		Screen.await(hub, "Block Drop");
		// Both play-tab lists are requested with order set to play_tab.
		assertEquals("play_tab", standIn.server.last("/in_game_api/games/play_friends_games").params.get("order"));
		assertEquals("play_tab", standIn.server.last("/in_game_api/games/leaderboard_games").params.get("order"));
	}

	@Test
	public void peopleTabShowsChallenges() {
		CheckinHub hub = hubOnTab(3);

		Screen.await(hub, "Bob Gamer");
		Screen.await(hub, "Accept");
		// Challenges are requested with a limit of 100, sent as the string "100".
		assertEquals("100", standIn.server.last("/in_game_api/leaderboard/challenges_list").params.get("limit"));
	}

	@Test
	public void youTabShowsTheUsersStream() {
		CheckinHub hub = hubOnTab(4);

		// the stream sits below the profile header: scrolled to its first row
		ListView feed = (ListView) hub.getLocalActivityManager().getActivity(CheckinHub.PROFILE_TAB).findViewById(R.id.feed_view);
		// The selection is set again on every poll, since the stream's rows may arrive after the
		// first try; the header view count is the position of the first stream row.
		StandIn.await(() -> {
			feed.setSelection(feed.getHeaderViewsCount());
			return Screen.find(hub, "Ann Player wrote on her wall") != null;
		});
		// The profile stream is requested for the signed-in username.
		assertEquals("ann", standIn.server.last("/in_game_api/grouped_stream/grouped_user_v2").params.get("username"));
	}

	@Test
	public void realtimeNotificationWhileInFrontShowsABannerWhoseTapOpensItsTarget() {
		CheckinHub hub = hubOnTab(0);
		// the app's own task is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(hub.getPackageName(), CheckinHub.class.getName());
		task.numRunning = 1;
		shadowOf((ActivityManager) hub.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		HeyzapNotification.checkNotifications(hub);

		Screen.await(hub, "Bob Gamer is now following you");
		// The notification fetch carries realtime as its context.
		assertEquals("realtime", standIn.server.last("/get_notifications").params.get("context"));
		Screen.click(hub, "Bob Gamer is now following you");
		// Tapping the banner starts a VIEW intent for the user's link, with the user also attached
		// as a parcelable extra.
		Intent target = shadowOf((Activity) hub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		assertEquals("heyzap://user/bob", target.getDataString());
		assertEquals("bob", ((User) target.getParcelableExtra("user")).getUsername());
		// the banner goes 600 ms after the tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, hub.findViewById(R.id.realtime_notification).getVisibility());
	}

	/**
	 * The system's search service, which Robolectric leaves out (its SearchManager finds a searchable
	 * for no screen): a screen's searchable is that of the activity its android.app.default_searchable
	 * names, else its own android.app.searchable.
	 */
	@Implements(SearchManager.class)
	public static class SystemSearchables extends ShadowSearchManager {
		@Implementation
		@Override
		protected SearchableInfo getSearchableInfo(ComponentName screen) {
			Context app = RuntimeEnvironment.getApplication();
			try {
				// GET_META_DATA is needed for metaData to be filled; without it metaData is null
				// and the default_searchable lookup never finds anything.
				ActivityInfo info = app.getPackageManager().getActivityInfo(screen, PackageManager.GET_META_DATA);
				String named = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
				if (named != null) {
					// The named class is appended to the package name, so only a name starting
					// with a dot resolves, e.g. .X becomes the package name followed by .X; any
					// other name throws NameNotFoundException and the method returns null.
					info = app.getPackageManager().getActivityInfo(new ComponentName(app, app.getPackageName() + named), PackageManager.GET_META_DATA);
				}
				// Parses the chosen activity's own searchable metadata into the SearchableInfo;
				// the 0 is the user id argument.
				return SearchableInfo.getActivityMetaData(app, info, 0);
			} catch (PackageManager.NameNotFoundException e) {
				// A screen or named activity that is not in the package has no searchable.
				return null;
			}
		}
	}

	/** The intent the search box that the tab's search button opens starts for the typed query. */
	private static Intent search(CheckinHub hub, String query) {
		// The search button is found as the first ImageView in the action bar and checked to show
		// the search icon; its parent view is the one that takes the click.
		ImageView icon = Screen.find(hub.findViewById(R.id.action_bar), ImageView.class);
		assertEquals(R.drawable.ic_search, shadowOf(icon.getDrawable()).getCreatedFromResId());
		((View) icon.getParent()).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// Submitting the query makes the search view start the searchable activity for the hub,
		// which is recorded on the hub's shadow.
		Screen.find(box, SearchView.class).setQuery(query, true);
		return shadowOf((Activity) hub).getNextStartedActivity();
	}

	@Test
	@Config(shadows = SystemSearchables.class)
	public void theGamesPlayAndPeopleTabsSearchButtonsSearchForTheTypedQuery() {
		CheckinHub hub = hubOnTab(1);
		Intent games = search(hub, "space");
		assertEquals(GameSearch.class.getName(), games.getComponent().getClassName());
		Screen.await(Robolectric.buildActivity(GameSearch.class, games).setup().get(), "Space Racer");
		// The game search sends the typed text as term.
		assertEquals("space", standIn.server.last("/game_search").params.get("term"));

		// Switching to the play tab keeps its search on game search.
		hub.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(GameSearch.class.getName(), search(hub, "star").getComponent().getClassName());

		// The people tab's search goes to friend search, which sends the text as q.
		hub.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		Intent people = search(hub, "bo");
		assertEquals(FriendSearch.class.getName(), people.getComponent().getClassName());
		Screen.await(Robolectric.buildActivity(FriendSearch.class, people).setup().get(), "Bob Gamer");
		assertEquals("bo", standIn.server.last("/find_friends_by_name").params.get("q"));
	}
}
