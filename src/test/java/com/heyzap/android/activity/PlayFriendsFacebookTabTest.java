/*
 * Opens the play-with-friends selector for a game loaded from the stub game data. It switches to
 * the Facebook tab with a sign-in token set and waits until a friend to invite appears. It then
 * checks that the token reached the connect request and that the game's package reached the invite
 * list request.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayFriendsFacebookTabTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theFacebookTabConnectsThenListsTheFriendsToInvite() throws Exception {
		standIn.signIn();
		// Set before the selector opens, so the connect request sent afterwards can carry it.
		Facebook.setSignInToken("token-from-test");
		// opened as the game page opens it, once it has loaded the game
		Game.createOrUpdate(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_game_data.json")))).getJSONObject("game"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayFriendsNetworkSelector.class)
				.setData(Uri.parse("heyzap://game/101")).putExtra("promoted", false);
		PlayFriendsNetworkSelector selector = Robolectric.buildActivity(PlayFriendsNetworkSelector.class, intent).setup().get();
		selector.getTabHost().setCurrentTabByTag("facebook_tab");

		// The whole decor view is searched, because the list sits inside the tab host's content.
		StandIn.await(() -> has(selector.getWindow().getDecorView(), "Dana Friend"));
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
		assertEquals("com.example.spaceracer", standIn.server.last("/play_invite_facebook").params.get("game_context_package"));
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the given string. A partial match
	 * does not count, and the first hit ends the walk.
	 */
	private static boolean has(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (has(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
