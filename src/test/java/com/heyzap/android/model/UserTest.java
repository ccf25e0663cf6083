/*
 * Checks that User.createOrUpdate parses a profile into a shared User keyed by username and
 * refreshes it in place from a smaller answer. It also checks that the user survives a Parcel
 * round trip. The parceled copy is checked against values from both answers, so it must carry the
 * merged state.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.heyzap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	@Test
	public void aUserIsRefreshedInPlaceAndSurvivesAParcel() throws Exception {
		User user = User.createOrUpdate(new JSONObject("{username: 'cat', display_name: 'Cat', picture: 'http://img/cat.png',"
				+ " followers: 4, following: 2, is_following: true, is_follower: true, games_playing: 3, bio: 'hi',"
				+ " account_age: 86399, partial_profile: false,"
				+ " followers_mini: [{username: 'bob', picture: 'http://img/bob.png'}, {picture: 'no name'}],"
				+ " games_playing_mini: [{logical_package: '101', thumbnail_url_x80: 'http://img/g.png'}],"
				+ " badges_mini: [{badge_type: 'first', image_url: 'http://img/b.png'}]}"));
		// An account_age of 86399 seconds, one short of a day, counts as new; the 86400 in the
		// second answer does not.
		assertTrue(user.isNew());
		// canMessage is true here and is checked again on the parceled copy.
		assertTrue(user.canMessage());
		// the key alone marks a partial profile; an entry that doesn't parse is left out
		assertFalse(user.isCompleteUserProfile());
		// Of the two followers listed, the one without a username is the one left out.
		assertEquals(1, user.getFollowers().size());

		// a smaller answer for the same username refreshes the same object and keeps the counts it lacks
		User again = User.createOrUpdate(new JSONObject("{username: 'cat', display_name: 'Cat C', picture: 'http://img/cat.png', account_age: 86400, bio: null}"));
		assertSame(user, again);
		// Counts absent from the smaller answer keep their earlier values, so there are still 4
		// followers.
		assertEquals(4, again.getFollowersCount());
		// bio: null keeps the earlier bio, hi.
		assertEquals("hi", again.getBio());
		assertEquals(0, again.getGamesPlayingCount());
		assertFalse(again.isNew());
		// Once partial_profile is left out, the profile counts as complete.
		assertTrue(again.isCompleteUserProfile());

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(again, 0);
		// Rewinds so that readParcelable starts at the object just written.
		parcel.setDataPosition(0);
		User copy = parcel.readParcelable(User.class.getClassLoader());
		parcel.recycle();
		assertEquals("Cat C", copy.getDisplayName());
		assertEquals("http://img/cat.png", copy.getIconUrl());
		assertEquals(4, copy.getFollowersCount());
		assertTrue(copy.canMessage());
		// Nested lists also come through the parcel: followers, games played and badges.
		assertEquals("bob", copy.getFollowers().get(0).getUsername());
		assertEquals("101", copy.getGamesPlaying().get(0).getLogicalPackage());
		assertEquals("first", copy.getBadges().get(0).getBadgeType());
		assertEquals("hi", copy.getBio());
	}
}
