package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.receiver.PackageAddedReceiver;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.stub.ApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheGameTheServerAnswersAndReportsItFromTheMenu() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://game/com.example.spaceracer"));
		GameDetails activity = Robolectric.buildActivity(GameDetails.class, intent).setup().get();
		// R.id.name is absent until the game data has been applied, so its appearance marks the
		// page as loaded.
		StandIn.await(() -> activity.findViewById(R.id.name) != null);

		assertEquals("Space Racer", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		assertEquals("com.example.spaceracer", standIn.server.last("/get_game_data").params.get("for_game_package"));
		assertEquals("com.example.spaceracer", standIn.server.last("/game_visit").params.get("for_game_package"));
		StandIn.await(() -> standIn.server.last("/in_game_api/grouped_stream/game_v2") != null);
		// The feed request names the game by its logical package, 101, not by its package name.
		assertEquals("101", standIn.server.last("/in_game_api/grouped_stream/game_v2").params.get("logical_game_context_package"));

		assertTrue(shadowOf(activity).clickMenuItem(GameDetails.GD_MENU_REPORT_GAME));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.buttons);
		// Clicks the child of the dialog's button row whose label is Report.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			if (((Button) button).getText().toString().equals("Report")) {
				button.performClick();
			}
		}
		// Waits until the report request has arrived and the dialog has dismissed itself.
		StandIn.await(() -> standIn.server.last("/report_game") != null && !dialog.isShowing());
		ApiServer.Request report = standIn.server.last("/report_game");
		assertEquals("com.example.spaceracer", report.params.get("package"));
		// The dialog is submitted without the test picking a category, and the request must still
		// carry not_working.
		assertEquals("not_working", report.params.get("category"));
	}

	/** Opened as a heyzap://game/ link opens it, once the page has its game. */
	private static GameDetails open() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://game/com.example.spaceracer"));
		GameDetails activity = Robolectric.buildActivity(GameDetails.class, intent).setup().get();
		StandIn.await(() -> activity.findViewById(R.id.name) != null);
		return activity;
	}

	@Test
	public void theLeaderboardHeaderOpensTheBoardItsUriNames() throws Exception {
		standIn.signIn();
		// Reads the stub's get_game_data file relative to the working directory. It then splices a
		// leaderboard object in front of each quoted achievements key, so the answer gains a
		// leaderboard header without a separate fixture.
		String data = new String(Files.readAllBytes(Paths.get("../stubs/api/get_game_data.json")));
		standIn.answer("get_game_data", data.replace("\"achievements\"", "\"leaderboard\": {\"cta\": \"See who leads Space Racer\","
				+ " \"uri\": \"heyzap://leaderboard/21?logical_mobile_game_id=101\", \"leaderboard_mini\": [{\"username\": \"bob\", \"picture\": \"\"}]}, \"achievements\""));
		GameDetails page = open();
		Screen.click(page, "See who leads Space Racer");

		Intent link = shadowOf(page).getNextStartedActivity();
		ComponentName target = link.resolveActivity(page.getPackageManager());
		// The header's URI must resolve to Leaderboards. The level 21 from the URI's path and the
		// id 101 from its query must reach the requests checked below.
		assertEquals(new ComponentName(page, Leaderboards.class), target);
		Screen.await(Robolectric.buildActivity(Leaderboards.class, link.setComponent(target)).setup().get(), "Dan Friend");
		assertEquals("21", standIn.server.last("/in_game_api/leaderboard/friends_challenges").params.get("level"));
		// The last get_game_data request must carry the logical game id taken from the leaderboard
		// URI's query.
		assertEquals("101", standIn.server.last("/get_game_data").params.get("logical_for_game_package"));
	}

	@Test
	public void theSectionHeadersOpenThePlayersTheAchievementsAndTheScreenshots() {
		GameDetails activity = Robolectric.buildActivity(GameDetails.class,
				new Intent().putExtra("game_package", "com.example.spaceracer")).setup().get();

		// The Players header leads to PlayFriendsNetworkSelector only because the game is addable.
		Screen.click(activity, "1,234 Players"); // the game is addable: play with friends
		assertEquals(PlayFriendsNetworkSelector.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Screen.click(activity, "Achievements");
		Intent achievements = shadowOf(activity).getNextStartedActivity();
		assertEquals(AchievementsFeed.class.getName(), achievements.getComponent().getClassName());
		assertEquals("com.example.spaceracer", achievements.getBundleExtra("params").getString("game_context_package"));
		Screen.click(activity, "Screenshots");
		assertEquals(SimpleGallery.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theActionButtonInstallsAMissingGameAndLaunchesAnInstalledOne() {
		standIn.signIn();
		GameDetails page = open();
		Screen.click(page, "Install");
		StandIn.await(() -> standIn.server.last("/register_install_button_clicked") != null);
		assertEquals("com.example.spaceracer", standIn.server.last("/register_install_button_clicked").params.get("packageName"));
		Intent store = shadowOf(page).getNextStartedActivityForResult().intent;
		// The store link carries the package and a URL-encoded referrer made of utm_source,
		// utm_medium and utm_campaign.
		assertEquals("market://details?id=com.example.spaceracer&referrer=utm_source%3Dheyzap%26utm_medium%3Dmobile%26utm_campaign%3Dheyzap",
				store.getDataString());
		// another app is installed meanwhile
		new PackageAddedReceiver().onReceive(page, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		// A different package arriving must not turn Install into Launch.
		assertNull(Screen.find(page, "Launch"));

		// Drops the intents recorded on the first page before the installed case begins.
		shadowOf(page).clearNextStartedActivities();

		// installGame from PlayFriendsNetworkSelectorTest installs the game, so a freshly opened
		// page finds it installed.
		PlayFriendsNetworkSelectorTest.installGame();
		GameDetails installed = open();
		Screen.click(installed, "Launch");
		Intent[] launched = new Intent[1];
		// The launch intent is recorded on the application's shadow, not the page's, and may
		// arrive after the click, so the test polls for it. The one-element array lets the lambda
		// hand the intent out.
		StandIn.await(() -> (launched[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("com.example.spaceracer.Main", launched[0].getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "h1200dp") // a screen the post shows on below the page's header and previews
	public void aDiscussionPostIsSentAsATipAndShownInTheFeed() throws Exception {
		standIn.signIn();
		// The tip answer returns a one-row stream. Its HTML title, once rendered as text, must
		// read Ann Player said: Great ship controls.
		standIn.answer("tip", "{\"status\": 200, \"stream\": [{\"id\": 601, \"stream_type\": \"tip\","
				+ " \"title\": \"<b>Ann Player</b> said: Great ship controls\", \"time_ago\": \"just now\","
				+ " \"anchor\": {\"type\": \"user\", \"id\": \"ann\"}}],"
				+ " \"cache\": {\"users\": {\"ann\": {\"username\": \"ann\", \"display_name\": \"Ann Player\", \"picture\": \"\"}}}}");
		GameDetails page = open();
		Screen.await(page, "Be the first to say something about Space Racer"); // the feed has loaded
		Screen.click(page, "Start a discussion on Space Racer...");

		// The post box starts UserTextEntryForm for a result. The test builds that form, types,
		// presses Done, and passes the form's result back through receiveResult, as the system
		// would.
		ShadowActivity.IntentForResult form = shadowOf(page).getNextStartedActivityForResult();
		UserTextEntryForm entry = Robolectric.buildActivity(UserTextEntryForm.class, form.intent).setup().get();
		((HeyzapEditText) entry.findViewById(R.id.textfield)).getEditText().append("Great ship controls");
		Screen.click(entry, "Done");
		shadowOf(page).receiveResult(form.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		Screen.await(page, "Ann Player said: Great ship controls");
		ApiServer.Request tip = standIn.server.last("/tip");
		assertEquals("Great ship controls", tip.params.get("tip_text"));
		// The tip carries the game's logical package, 101, not its package name.
		assertEquals("101", tip.params.get("logical_game_context_package"));
	}

	@Test
	public void theMenuRefreshesTheFeedOpensTheStorePageAndUninstalls() {
		PlayFriendsNetworkSelectorTest.installGame();
		GameDetails page = open();
		StandIn.await(() -> standIn.server.last("/in_game_api/grouped_stream/game_v2") != null);
		// Counts the feed requests made so far, so that the refresh shows up as a further request
		// rather than any request at all.
		long feeds = standIn.server.requests().stream().filter(r -> r.path.equals("/in_game_api/grouped_stream/game_v2")).count();

		assertTrue(shadowOf(page).clickMenuItem(GameDetails.GD_MENU_REFRESH));
		StandIn.await(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/in_game_api/grouped_stream/game_v2")).count() > feeds);

		assertTrue(shadowOf(page).clickMenuItem(GameDetails.GD_MENU_VIEW_IN_MARKET));
		assertEquals("market://details?id=com.example.spaceracer&referrer=utm_source%3Dheyzap%26utm_medium%3Dmobile%26utm_campaign%3Dheyzap",
				shadowOf(page).getNextStartedActivity().getDataString());

		assertTrue(shadowOf(page).clickMenuItem(GameDetails.GD_MENU_GAME_UNINSTALL));
		Intent uninstall = shadowOf(page).getNextStartedActivity();
		// Uninstall must start ACTION_DELETE with the game's package URI.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.spaceracer", uninstall.getDataString());
	}
}
