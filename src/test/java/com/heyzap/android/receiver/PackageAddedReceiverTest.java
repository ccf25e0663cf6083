/*
 * Installs a package into Robolectric's package manager, hands a PACKAGE_ADDED intent straight to
 * the receiver, and checks two things: the install is reported to /register_new_game_install, and
 * the package is then known as a game.
 */
package com.heyzap.android.receiver;

import static org.junit.Assert.assertEquals;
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
public class PackageAddedReceiverTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void installedGameIsRegisteredAndJoinsTheInstalledGames() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.newgame";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		// The package is installed first, so it is present in the package manager when the
		// receiver handles the intent.
		shadowOf(app.getPackageManager()).installPackage(game);

		// Robolectric registers manifest receivers by action alone, so a broadcast with package data
		// matches none of them: delivered here as the system would.
		new PackageAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newgame")));
		// The receiver's work ends off the test thread, and packageIsGame turning true marks its
		// end, after which the recorded request can be read.
		StandIn.await(() -> Package.packageIsGame("com.example.newgame"));

		assertEquals("com.example.newgame", standIn.server.last("/register_new_game_install").params.get("packageName"));
		assertTrue(Package.isPackageGame("com.example.newgame"));
	}
}
