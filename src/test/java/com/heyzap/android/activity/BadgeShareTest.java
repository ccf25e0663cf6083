package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.facebook.android.Facebook;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.Game;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.heyzap.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeShareTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void facebookSignInSharesTheBadgesAndCloses() throws Exception {
		standIn.signIn();
		Facebook.setSignInToken("token-from-test");
		Game game = Game.createOrUpdate(new JSONObject("{\"name\":\"Space Racer\",\"logical_package\":101,\"package\":\"com.example.spaceracer\"}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BadgeShare.class).putExtra("share_on", "facebook")
				.putExtra("badges", new ArrayList<String>(Arrays.asList("First Play", "Regular"))).putExtra("newBoss", false)
				.putExtra("game", game);
		BadgeShare screen = Robolectric.buildActivity(BadgeShare.class, intent).setup().get();
		StandIn.await(() -> standIn.server.last("/share_badge") != null);
		assertEquals("token-from-test", standIn.server.last("/facebook_connect").params.get("accessToken"));
		assertEquals("facebook", standIn.server.last("/share_badge").params.get("share_on"));
		assertEquals("First Play,Regular", standIn.server.last("/share_badge").params.get("badges"));
		StandIn.await(() -> screen.isFinishing());
	}
}
