/*
 * Drives the profile screen's actions end to end against the test server. Each test builds a
 * UserProfile from a JSON user, triggers a tap or menu item, then waits for and checks the request
 * the screen sends. profileOf turns JSON into a User passed as the "user" extra, so every profile
 * is built the same way. bob() gives a user with both relationship flags set, which the unfollow,
 * remove-follower, report, block and wall-post tests start from. Screens started for a result are
 * run by hand and their results fed back with receiveResult, so the started-activity queue must be
 * read right after the tap that filled it.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.view.HeyzapEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.heyzap.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActionsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Before
	public void setUp() {
		standIn.signIn();
	}

	private UserProfile profileOf(String json) throws Exception {
		User user = User.createOrUpdate(new JSONObject(json));
		// The User goes in as the "user" extra, which is how the profile is told whose page to
		// show.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("user", user);
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		return Robolectric.buildActivity(UserProfile.class, intent).setup().get();
	}

	private UserProfile bob() throws Exception {
		// Both is_following and is_follower are true, and the picture string is empty.
		return profileOf("{\"username\":\"bob\",\"display_name\":\"Bob Gamer\",\"picture\":\"\",\"is_following\":true,\"is_follower\":true}");
	}

	private static void click(View root, String text) {
		View v = Screen.find(root, text);
		// Failing with the missing text names the problem, where a null View would only throw a
		// NullPointerException.
		if (v == null) {
			throw new AssertionError("no view shows " + text);
		}
		v.performClick();
	}

	/** Runs the text entry form the screen started, types the text and submits it, handing the answer back. */
	private static void answer(Activity screen, String text) {
		// Consumes the oldest pending start-for-result, so this must run right after the tap that
		// opened the form, before anything else starts an activity.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		UserTextEntryForm form = Robolectric.buildActivity(UserTextEntryForm.class, started).setup().get();
		((HeyzapEditText) form.findViewById(R.id.textfield)).setText(text);
		click(form.getWindow().getDecorView(), "Done");
		// Hands the form's code and data back against the same intent the profile started, as the
		// platform does when the form returns.
		shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void ownPictureChosenFromTheEmptyGalleryIsUploaded() throws Exception {
		// An empty image list makes the gallery finish at once, which is the path that leads the
		// owner on to the picker.
		standIn.answer("get_user_images", "{\"status\": 200, \"images\": []}");
		File picture = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 200 by 200 PNG on disk gives the upload actual bytes to send.
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the phone's pictures: the one picked is the file, upright
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture.getPath());
		row.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		// Registers a provider under the media authority holding one row, so resolving the picked
		// URI yields the file path and an orientation of 0.
		Robolectric.setupContentProvider(AddFriendsTest.PhoneContacts.class, MediaStore.AUTHORITY).insert(picked, row);
		UserProfile profile = profileOf("{\"username\":\"ann\",\"display_name\":\"Ann Player\",\"picture\":\"\"}");

		profile.findViewById(R.id.icon).performClick();
		Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
		SimpleGallery images = Robolectric.buildActivity(SimpleGallery.class, gallery).setup().get();
		// The gallery closes by itself once its empty list arrives; waiting on isFinishing avoids
		// reading its result too early.
		StandIn.await(() -> images.isFinishing());
		assertEquals("ann", standIn.server.last("/get_user_images").params.get("for_username"));
		// Returning the gallery's result is what makes the profile open the picker next.
		shadowOf(profile).receiveResult(gallery, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());

		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, chooser.getAction());
		// Returns the URI of the row inserted above as the picked image.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		StandIn.await(() -> standIn.server.last("/upload_user_image") != null);
		assertEquals("profile", standIn.server.last("/upload_user_image").params.get("type"));
		// Only that image_data is non-empty is checked, not its exact encoding.
		assertEquals(true, standIn.server.last("/upload_user_image").params.get("image_data").length() > 0);
	}

	@Test
	public void unfollowFromTheMenuSendsUnfollow() throws Exception {
		UserProfile profile = bob();
		shadowOf(profile).clickMenuItem(UserProfile.UD_MENU_UNFOLLOW);
		// The message button hiding is the visible sign that the unfollow was handled, so the wait
		// keys on it before the request is read.
		StandIn.await(() -> profile.findViewById(R.id.message_button).getVisibility() == View.GONE);
		assertEquals("bob", standIn.server.last("/unfollow").params.get("un_follow_username"));
	}

	@Test
	public void removeFollowerOnAPrivateAccountSendsRemoveFollower() throws Exception {
		// Set before the profile is built, so the screen is created already knowing the account is
		// private.
		CurrentUser.get().setIsPrivate(true);
		UserProfile profile = bob();
		shadowOf(profile).clickMenuItem(UserProfile.UD_MENU_REMOVE_FOLLOWER);
		// The toast is the completion signal; its text uses the display name, not the username.
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Bob Gamer is no longer following you.", ShadowToast.getTextOfLatestToast());
		assertEquals("bob", standIn.server.last("/remove_follower").params.get("to_remove_username"));
	}

	@Test
	public void reportUserSendsReportUser() throws Exception {
		UserProfile profile = bob();
		shadowOf(profile).clickMenuItem(UserProfile.UD_MENU_REPORT_USER);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A frequency of exactly 1 catches the block choice appearing twice in the report dialog
		// as well as not at all.
		assertEquals(1, Collections.frequency(Screen.texts(dialog), "Block this user"));
		// A positive height shows the message box is laid out, not collapsed.
		assertTrue(dialog.findViewById(R.id.report_message).getHeight() > 0);
		((EditText) dialog.findViewById(R.id.report_message)).setText("Rude");
		click(dialog.getWindow().getDecorView(), "Report");
		// Both halves are needed: the request being recorded and the dialog having dismissed
		// itself.
		StandIn.await(() -> standIn.server.last("/report_user") != null && !dialog.isShowing());
		assertEquals("bob", standIn.server.last("/report_user").params.get("reportee_username"));
		assertEquals("Rude", standIn.server.last("/report_user").params.get("message"));
	}

	@Test
	public void blockSendsBlockAndClosesTheProfile() throws Exception {
		UserProfile profile = bob();
		shadowOf(profile).clickMenuItem(UserProfile.UD_MENU_BLOCK_USER);
		// The menu choice only opens a confirmation dialog; the request goes out after its Block
		// button.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Block");
		StandIn.await(() -> profile.isFinishing());
		assertEquals("bob", standIn.server.last("/block").params.get("for_username"));
	}

	@Test
	public void wallPostSendsWallPost() throws Exception {
		UserProfile profile = bob();
		// Tapping the status bar starts the text entry form for a result; answer() then fills and
		// returns it.
		profile.findViewById(R.id.status_update_bar).performClick();
		answer(profile, "Hi Bob");
		StandIn.await(() -> standIn.server.last("/wall_post") != null);
		assertEquals("bob", standIn.server.last("/wall_post").params.get("for_username"));
		assertEquals("Hi Bob", standIn.server.last("/wall_post").params.get("message"));
	}

	@Test
	public void ownBioSendsUpdateBioAndShowsIt() throws Exception {
		UserProfile profile = profileOf("{\"username\":\"ann\",\"display_name\":\"Ann Player\",\"picture\":\"\"}");
		profile.findViewById(R.id.bio_layout).performClick();
		answer(profile, "I race");
		// The bio view showing the typed text is awaited first, then the request's bio parameter
		// is checked.
		StandIn.await(() -> "I race".equals(((TextView) profile.findViewById(R.id.bio)).getText().toString()));
		assertEquals("I race", standIn.server.last("/update_bio").params.get("bio"));
	}
}
