/*
 * Checks that HeyzapService, started once a known game is installed, spots the game in front
 * through the running-task list. While the game is in front the service posts a play-share checkin
 * and a started game session. When the game leaves the front it posts a session that carries a
 * duration. inFront fakes what is in front through ShadowActivityManager tasks.
 */
package com.heyzap.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;


import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class HeyzapServiceTest {
	private static final String GAME = "com.example.spaceracer";

	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void gameInFrontIsCheckedInAndLeavingItPostsTheSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		standIn.signIn();
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.versionName = "1.0";
		game.applicationInfo = new android.content.pm.ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.name = "Space Racer";
		// Installing the package and registering it as a known game are expected to make the app
		// start HeyzapService, which the next lines check.
		shadowOf(app.getPackageManager()).installPackage(game);
		com.heyzap.android.model.Package.addKnownGamePackage(GAME);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HeyzapService.class.getName(), started.getComponent().getClassName());
		// The service is created and given its start intent by hand, since Robolectric only
		// records service starts.
		Robolectric.buildService(HeyzapService.class, started).create().startCommand(0, 1);

		inFront(GAME);
		StandIn.await(() -> standIn.server.last("/checkin") != null && standIn.server.last("/game_session") != null);
		assertEquals("play-share", standIn.server.last("/checkin").params.get("checkin_type"));
		assertEquals(GAME, standIn.server.last("/checkin").params.get("game_context_package"));
		assertEquals("true", standIn.server.last("/game_session").params.get("started"));

		inFront(null);
		// The closing session replaces the first one as last(), so the wait is for a session that
		// carries a duration.
		StandIn.await(() -> standIn.server.last("/game_session") != null && standIn.server.last("/game_session").params.get("duration") != null);
		assertEquals(GAME, standIn.server.last("/game_session").params.get("game_package"));
	}

	/**
	 * Sets the running tasks to a single task whose base activity is in the package, or to an
	 * empty list for null, which means no game is in front.
	 */
	private static void inFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (packageName != null) {
			task.baseActivity = new ComponentName(packageName, packageName + ".Main");
			task.numRunning = 1;
		}
		ShadowActivityManager am = shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(packageName == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));
	}
}
