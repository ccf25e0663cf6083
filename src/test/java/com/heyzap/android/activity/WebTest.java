package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.heyzap.android.Screen;
import com.heyzap.android.StandIn;
import com.heyzap.android.util.JavascriptInterface;
import com.heyzap.android.view.WebFeedView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void loadsItsPageAndHandsItTheFeed() {
		// the extras JavascriptInterface.startActivity("web", ...) gives
		Intent intent = new Intent().putExtra("url", "/mobile_web_views/players").putExtra("data", "{\"tab\": \"top\"}")
				.putExtra("params", "{\"for_game_package\": \"com.example.spaceracer\"}");
		Web activity = Robolectric.buildActivity(Web.class, intent).setup().get();
		WebFeedView2 page = Screen.find(activity, WebFeedView2.class);

		String loaded = shadowOf(page.getWebView()).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith("https://android.feedhost.example/mobile_web_views/players/android-"));
		page.getJSInterface().setFeedChangeListener("onFeed"); // what the page's script does once loaded
		String handed = shadowOf(page.getWebView()).getLastLoadedUrl();
		assertTrue(handed, handed.startsWith("javascript:Android.receive(\"onFeed\", \"/mobile_web_views/players\", {"));
		assertTrue(handed, handed.contains("\"for_game_package\":\"com.example.spaceracer\""));

		// the page fetches its data through the interface: the body reaches its success callback,
		// a failed request its failure callback
		JavascriptInterface js = page.getJSInterface();
		js.get("get_players", "{\"for_game_package\": \"com.example.spaceracer\"}", "onPlayers", "onNoPlayers");
		StandIn.await(() -> String.valueOf(shadowOf(page.getWebView()).getLastLoadedUrl()).contains("onPlayers"));
		String players = shadowOf(page.getWebView()).getLastLoadedUrl();
		assertTrue(players, players.startsWith("javascript:Android.receive(\"onPlayers\", \"{\\\"status\\\": 200, \\\"players\\\""));
		assertEquals("com.example.spaceracer", standIn.server.last("/get_players").params.get("for_game_package"));

		js.get("get_no_such_page", "{}", "onPage", "onNoPage");
		StandIn.await(() -> String.valueOf(shadowOf(page.getWebView()).getLastLoadedUrl()).contains("onNoPage"));
		assertEquals("javascript:Android.receive(\"onNoPage\", \"error\");", shadowOf(page.getWebView()).getLastLoadedUrl());
	}


}
