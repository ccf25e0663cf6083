/*
 * Drives each remaining dialog through its real trigger: a server reply carrying new badges, a
 * finished form, a game-stopped broadcast, a long click, or a direct show over a screen. Each test
 * then clicks the dialog's main button and checks what follows. Most tests build the GameQuestions
 * screen first and pause and resume it after the trigger, because the queued dialogs appear only
 * on that resume. The shown helper checks that the latest dialog is visible and waits for its
 * text, so every test reads as trigger, shown, click, assert. Requests are checked through
 * standIn.server.last by their path.
 */
package com.heyzap.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.DiscussionForm;
import com.heyzap.android.activity.GameQuestions;
import com.heyzap.android.activity.GameShareCompose;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.PlayFriendsNetworkSelectorTest;
import com.heyzap.android.activity.SimpleGallery;
import com.heyzap.android.activity.TipQuestionForm;
import com.heyzap.android.feedlette.groupedstream.CommentRow;
import com.heyzap.android.model.ContactUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.view.UserActionButton;

import java.util.ArrayList;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The other dialogs, each shown by its own trigger, and their main buttons. */
@RunWith(RobolectricTestRunner.class)
public class OtherDialogsTest {
	/**
	 * Badge list that is spliced into server replies after a comma, so it must stay a bare JSON
	 * member with no surrounding braces; its complete_message is the text the badge dialogs are
	 * later awaited on.
	 */
	private static final String BADGE = "\"new_badges\": [{\"name\": \"Recruiter\", \"icon_url\": \"\", \"complete_message\": \"You invited a friend.\"}]";

	@Rule
	public StandIn standIn = new StandIn();


	/**
	 * Builds the game from JSON with createOrUpdate and puts it, with the stream type, into a
	 * fresh intent; a null streamType is still put as an extra, and the package matches the one
	 * later assertions check.
	 */
	private static Intent gameIntent(String streamType) throws Exception {
		Game game = Game.createOrUpdate(new JSONObject("{\"name\": \"Space Racer\", \"package\": \"com.example.spaceracer\", \"logical_package\": 101}"));
		return new Intent().putExtra("game", game).putExtra("stream_type", streamType);
	}

	/** The game's questions screen, to which a form goes back and which shows the queued dialogs. */
	private static ActivityController<GameQuestions> gameQuestions() throws Exception {
		// setup runs the activity through create, start and resume, so the screen is already
		// resumed before any trigger fires.
		return Robolectric.buildActivity(GameQuestions.class, gameIntent(null)).setup();
	}

	private static Dialog shown(String text) {
		// Takes the dialog ShadowDialog recorded last and fails if it is already dismissed, then
		// waits until the text appears in it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Screen.await(dialog, text);
		return dialog;
	}

	@Test
	public void badgeDialogAfterAnInviteOpensTheUsersBadges() throws Exception {
		standIn.signIn();
		standIn.answer("invite", "{\"status\": 200, " + BADGE + "}");
		// The questions screen must exist before the invite, because its later resume is what
		// shows the queued badge dialog.
		ActivityController<GameQuestions> screen = gameQuestions();
		ContactUser friend = new ContactUser(7, "Bob");
		friend.addEmail("bob@example.com");
		UserActionButton button = new UserActionButton(screen.get());
		button.setUserIdentifier(friend);
		// Clicking "+" starts the invite; the test waits until the contact is marked completed,
		// and the request's key must be the email added above.
		Screen.click(button, "+");
		StandIn.await(friend::wasRecentlyCompleted);
		assertEquals("bob@example.com", standIn.server.last("/invite").params.get("key"));
		// Pausing and resuming the screen is the step that shows the dialog queued by the invite
		// reply.
		screen.pause().resume();

		Dialog dialog = shown("You invited a friend.");
		Screen.click(dialog, "Your Badges");
		assertFalse(dialog.isShowing());
		// Badges is started through the application, so its intent is read from the application's
		// shadow rather than the activity's.
		Intent badges = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Badges.class.getName(), badges.getComponent().getClassName());
	}

	@Test
	public void tipCompleteDialogAfterADiscussionShowsTheBadgeAndClosesOnOk() throws Exception {
		standIn.signIn();
		standIn.answer("tip", "{\"status\": 200, \"success\": true, " + BADGE + "}");
		ActivityController<GameQuestions> screen = gameQuestions();
		// The form gets its own game intent; GameQuestions is already built beneath it as the
		// screen the form returns to.
		DiscussionForm form = Robolectric.buildActivity(DiscussionForm.class, gameIntent(null)).setup().get();
		((EditText) form.findViewById(R.id.message)).setText("Boost at the start");
		// addDiscussion is called directly with a null argument rather than through a click; the
		// test then waits for the form to finish before resuming the screen below.
		form.addDiscussion(null);
		StandIn.await(form::isFinishing);
		screen.pause().resume();

		Dialog dialog = shown("Great! Tip Added!");
		// The badge from the tip reply's new_badges appears in the same dialog, under its name.
		Screen.await(dialog, "Recruiter");
		Screen.click(dialog, "OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tipQuestionCompleteDialogAfterAQuestionClosesOnOk() throws Exception {
		standIn.signIn();
		standIn.answer("add_question", "{\"status\": 200}");
		ActivityController<GameQuestions> screen = gameQuestions();
		// This form's intent carries the stream type "question", unlike the discussion form's
		// null.
		TipQuestionForm form = Robolectric.buildActivity(TipQuestionForm.class, gameIntent("question")).setup().get();
		((EditText) form.findViewById(R.id.message)).setText("How to pass level 3?");
		form.findViewById(R.id.submit_button).performClick();
		StandIn.await(form::isFinishing);
		// The text typed into the message field is what the request sends as question_text.
		assertEquals("How to pass level 3?", standIn.server.last("/add_question").params.get("question_text"));
		screen.pause().resume();

		Dialog dialog = shown("Great! Question Added!");
		Screen.click(dialog, "OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gameShareDialogAfterAGameStopsPromptsForTheGameAndOpensPlayFriends() throws Exception {
		standIn.signIn();
		PlayFriendsNetworkSelectorTest.installGame();
		// As the service's watcher thread sets it up.
		GameShareDialog.configurePackageListener(RuntimeEnvironment.getApplication());
		// The handler is bound to the main looper so that whatever the listener posts runs where
		// Robolectric idles it.
		GameShareDialog.uiThreadHandler = new Handler(Looper.getMainLooper());
		// Stop broadcast for the installed game's package, with homePressed true and a duration of
		// 10 * 60 * 1000 = 600000 ms; the dialog appears later, so the test waits until the latest
		// dialog is a GameShareDialog.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.heyzap.android.intent.GAME_STOPPED")
				.putExtra("homePressed", true).putExtra("package", "com.example.spaceracer").putExtra("duration", 10 * 60 * 1000L));
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof GameShareDialog);

		Dialog dialog = shown("Play Friends");
		Screen.await(dialog, "Enjoying Space Racer? Play it with your friends!");
		// The title says it too: the button is the one in the button row.
		Screen.click(Screen.find(dialog, R.id.buttons), "Play Friends");
		assertFalse(dialog.isShowing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlayFriendsNetworkSelector.class.getName(), next.getComponent().getClassName());
		// The game passed on to the selector is the one whose package stopped.
		assertEquals("com.example.spaceracer", ((Game) next.getParcelableExtra("game")).getPackageName());
	}

	private static User bob() throws Exception {
		return User.createOrUpdate(new JSONObject("{\"username\": \"bob\", \"display_name\": \"Bob Gamer\", \"picture\": \"\"}"));
	}

	@Test
	public void gameInstallPromptDialogOpensTheGamesStorePage() throws Exception {
		// Nothing in the app shows it; it is shown here as a play screen would.
		GameQuestions screen = gameQuestions().get();
		Game game = gameIntent(null).getParcelableExtra("game");
		// Shown directly over the questions screen, with the game from gameIntent and the user
		// from bob().
		new GameInstallPromptDialog(screen, game, bob()).show();

		Dialog dialog = shown("You need to install Space Racer to play with Bob Gamer");
		Screen.click(dialog, "Install");
		// The store intent is started from the screen itself, so it is read from the activity's
		// shadow; only the package inside its data is checked, not the whole address.
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("com.example.spaceracer"));
	}

	@Test
	public void addMeRequestDialogSendsTheRequest() throws Exception {
		standIn.signIn();
		// Nothing in the app shows it; it is shown here as a play screen would.
		GameQuestions screen = gameQuestions().get();
		Game game = gameIntent(null).getParcelableExtra("game");
		new AddMeRequestDialog(screen, game, bob()).show();

		Dialog dialog = shown("Bob Gamer hasn't added their username to Space Racer.");
		Screen.click(dialog, "Yes");
		assertFalse(dialog.isShowing());
		// The request goes out after the dialog closes, so the test waits for it before reading
		// its parameters.
		StandIn.await(() -> standIn.server.last("/add_other_player") != null);
		assertEquals("bob", standIn.server.last("/add_other_player").params.get("other_user"));
		assertEquals("com.example.spaceracer", standIn.server.last("/add_other_player").params.get("game_context_package"));
	}

	@Test
	public void heyzapInfoDialogAfterASharedGameGoesHome() throws Exception {
		standIn.signIn();
		ArrayList<Parcelable> contacts = new ArrayList<Parcelable>();
		contacts.add(bob());
		// A single contact in the list gives the count of 1 that the dialog text shows.
		Intent intent = gameIntent(null).putParcelableArrayListExtra("contacts", contacts);
		GameShareCompose screen = Robolectric.buildActivity(GameShareCompose.class, intent).setup().get();
		Screen.click(screen, "Send");
		// The dialog appears only after Send is handled, so the test waits for a HeyzapInfoDialog.
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof HeyzapInfoDialog);

		Dialog dialog = shown("You've just shared Space Racer with 1 of your friends!");
		Screen.click(dialog, "Done");
		assertFalse(dialog.isShowing());
		Intent home = shadowOf(screen).getNextStartedActivity();
		// The screen started after Done is recognised only by its home category.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void imageDeleteDialogOfTheOwnersGalleryDeletesTheImage() throws Exception {
		standIn.signIn();
		// The gallery loads its images from this reply, so the first one shown is 501, which is
		// the id the delete must send.
		standIn.answer("get_user_images", "{\"status\": 200, \"images\": [\"501\", \"502\"]}");
		// As the owner's profile opens its cover photos.
		Bundle params = new Bundle();
		params.putString("for_username", "ann");
		params.putString("type", "cover");
		// The endpoint and params make the gallery load from get_user_images, and showControls
		// gives it the Delete control that opens the dialog.
		Intent intent = new Intent().putExtra("endpoint", "get_user_images").putExtra("params", params)
				.putExtra("type", "big").putExtra("analytics_tag", "cover").putExtra("showControls", true);
		SimpleGallery gallery = Robolectric.buildActivity(SimpleGallery.class, intent).setup().get();
		Screen.click(gallery, "Delete");

		Dialog dialog = shown("Are you sure you want to delete this photo?");
		Screen.click(dialog, "Delete");
		assertFalse(dialog.isShowing());
		StandIn.await(() -> standIn.server.last("/delete_image") != null);
		assertEquals("501", standIn.server.last("/delete_image").params.get("image_id"));
		// After the delete, the gallery's result code is RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
	}

	/** Tall screen, so the list lays out every row. */
	@Test
	@Config(qualifiers = "h2000dp")
	public void menuDialogOfAnotherUsersCommentOffersReport() throws Exception {
		standIn.signIn();
		// streamItemId 7 selects the item whose server reply holds the awaited comment text.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupableStreamDetails.class).putExtra("streamItemId", 7);
		GroupableStreamDetails details = Robolectric.buildActivity(GroupableStreamDetails.class, intent).setup().get();
		View row = Screen.await(details, "Level 3 took me all week");
		// The awaited view holds the comment's text; walking up its parents reaches the
		// CommentRow, whose long click opens the menu.
		while (!(row instanceof CommentRow)) {
			row = (View) row.getParent();
		}
		row.performLongClick();

		Dialog menu = shown("Report");
		assertTrue(menu instanceof MenuDialog);
		ListView choices = Screen.find(menu, ListView.class);
		// Report is the first choice, at position 0, for a comment made by another user.
		assertEquals("Report", choices.getItemAtPosition(0));
		// Clicking item 0 closes the menu and leaves a ReportDialog as the latest dialog.
		choices.performItemClick(null, 0, 0);
		assertFalse(menu.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ReportDialog);
	}

	@Test
	public void badBehaviorDialogClosesOnOk() throws Exception {
		// Nothing in the app shows it; it is shown here over a screen.
		GameQuestions screen = gameQuestions().get();
		// The title and message are passed directly, and the message is the text that is then
		// awaited.
		new BadBehaviorDialog(screen, "Slow down", "You are posting too fast.").show();

		Dialog dialog = shown("You are posting too fast.");
		Screen.click(dialog, "OK");
		assertFalse(dialog.isShowing());
	}
}
