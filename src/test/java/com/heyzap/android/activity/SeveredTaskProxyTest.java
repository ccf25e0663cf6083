/*
 * Starts SeveredTaskProxy with a VIEW intent for a user URI as its redirect extra. It checks that
 * the proxy starts an activity with that same data and is already finishing when setup returns.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeveredTaskProxyTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void theRedirectIsStartedAndTheProxyFinishes() {
		// as a leaderboard row opens a player's profile through it
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("heyzap://user/ann"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeveredTaskProxy.class).putExtra("redirect", redirect);
		SeveredTaskProxy proxy = Robolectric.buildActivity(SeveredTaskProxy.class, intent).setup().get();

		// Intent has no value equality, so the started intent is compared through its data URI.
		assertEquals(Uri.parse("heyzap://user/ann"), shadowOf(proxy).getNextStartedActivity().getData());
		// Finishing is checked right after setup with no wait, so the proxy must finish during its
		// own start-up.
		assertTrue(proxy.isFinishing());
	}
}
