/*
 * Registers GameSessionManager's listener on the application and sends the game-stopped broadcast
 * with a play time in milliseconds. It then checks the /game_session request for the package and
 * the time in seconds.
 */
package com.heyzap.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSessionManagerTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void aStoppedGamesSessionIsSentInWholeSeconds() {
		Application app = RuntimeEnvironment.getApplication();
		GameSessionManager.configurePackageListener(app);

		// the service's process watcher measures the play in milliseconds
		app.sendBroadcast(new Intent("com.heyzap.android.intent.GAME_STOPPED")
				.putExtra("package", "com.example.spaceracer").putExtra("duration", 95700L));
		StandIn.await(() -> standIn.server.last("/game_session") != null);
		// 95700 ms is 95.7 s and the value sent is "95", so the fraction is dropped, not rounded.
		assertEquals("95", standIn.server.last("/game_session").params.get("duration"));
		assertEquals("com.example.spaceracer", standIn.server.last("/game_session").params.get("game_package"));
	}
}
