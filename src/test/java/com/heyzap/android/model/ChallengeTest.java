/*
 * Checks that challenges are stored per level in the CHALLENGES shared preferences and expire
 * after CHALLENGE_SECONDS. age rewrites a stored challenge's start time backwards, so expiry can
 * be tested without waiting. The test initiates a challenge and ages it to one second short of the
 * limit. It then replaces it by accepting on the same level, ages it to exactly the limit, and
 * expects it gone from both the model and the preferences.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.heyzap.android.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
	@Rule
	public StandIn standIn = new StandIn();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 opens the private preferences file that Challenge writes to, so the test can read and
	 * edit its entries directly.
	 */
	private final SharedPreferences stored = app.getSharedPreferences(Challenge.CHALLENGES, 0);

	/** The level's stored challenge as it would be had it been saved the given seconds ago. */
	private void age(String levelId, long seconds) {
		// Entries are keyed by level id and hold the challenge as JSON text.
		Challenge challenge = Challenge.fromJSON(stored.getString(levelId, null));
		// Moving the start time back by the given seconds makes the challenge exactly that many
		// seconds old.
		challenge.setSecondsStarted(Challenge.getCurrentSeconds() - seconds);
		// commit writes synchronously, so the next read sees the aged entry.
		stored.edit().putString(levelId, challenge.toJSON()).commit();
	}

	@Test
	public void aStoredChallengeLastsTwoHoursAndOneLevelHoldsOne() {
		standIn.signIn();
		Challenge.initiateChallenge(app, "bob", "Bob Gamer", "", "com.example.spaceracer", null, "7", "Moon Track", 1, 2, null, false);
		// no level, no challenge
		Challenge.initiateChallenge(app, "bob", "Bob Gamer", "", "com.example.spaceracer", null, null, "Moon Track", 0, 0, null, false);

		// One second under the limit still counts as an existing challenge.
		age("7", Challenge.CHALLENGE_SECONDS - 1);
		assertTrue(Challenge.challengeExists(app, "7"));
		Challenge initiated = Challenge.getFromPhone(app, "7");
		assertEquals("bob", initiated.getUsername());
		assertFalse(initiated.isAccepted());
		assertEquals(2, initiated.getOtherWins());

		// accepting on the same level replaces it and starts its two hours again
		Challenge.acceptChallenge(app, "cat", "Cat", "", "com.example.spaceracer", null, "7", "Moon Track", "1,200", 3, 4, null, false);
		Challenge accepted = Challenge.getFromPhone(app, "7");
		assertEquals("cat", accepted.getUsername());
		assertTrue(accepted.isAccepted());
		assertEquals("1,200", accepted.getOtherDisplayScore());
		assertTrue(accepted.getSeconds() < Challenge.CHALLENGE_SECONDS);

		// At exactly CHALLENGE_SECONDS old the challenge has expired, and afterwards its entry is
		// no longer in the preferences.
		age("7", Challenge.CHALLENGE_SECONDS);
		assertFalse(Challenge.challengeExists(app, "7"));
		assertFalse(stored.contains("7"));
		assertNull(Challenge.getFromPhone(app, "7"));
	}
}
