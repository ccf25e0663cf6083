/*
 * Puts a game into both Robolectric's package manager and the model's installed-games list. It
 * then delivers a PACKAGE_REMOVED intent straight to the receiver and waits for the package to
 * leave that list.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.heyzap.android.StandIn;
import com.heyzap.android.model.Package;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageRemovedReceiverTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void removedGameLeavesTheInstalledGames() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.oldgame";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		shadowOf(app.getPackageManager()).installPackage(game);
		// This adds the package to the installed-games list directly, not through a receiver, so
		// the list holds it before the removal.
		Package.gameAdded("com.example.oldgame", false);
		assertTrue(Package.getInstalledGames().contains("com.example.oldgame"));

		// Robolectric registers manifest receivers by action alone, so a broadcast with package data
		// matches none of them: delivered here as the system would.
		new PackageRemovedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.oldgame")));
		// Removal finishes off the test thread, so the list is polled until the package is gone.
		StandIn.await(() -> !Package.getInstalledGames().contains("com.example.oldgame"));
	}
}
