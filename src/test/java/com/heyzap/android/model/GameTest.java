/*
 * Checks that Game.createOrUpdate parses server JSON into a shared Game keyed by logical package
 * and updates it in place on later answers. It also checks that the game survives a Parcel round
 * trip. The first answer is full and the second sparse, and the parceled copy is checked for the
 * fields both answers left on the object.
 */
package com.heyzap.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.json.heyzap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void aGameIsRefreshedInPlaceAndSurvivesAParcel() throws Exception {
		Game game = Game.createOrUpdate(new JSONObject("{package: 'com.example.moon', name: ' Moon Miner ', logical_package: 4711,"
				+ " thumbnail_url_large: 'null', thumbnail_url_x80: 'http://img/x80.png', thumbnail_url: 'http://img/t.png',"
				+ " price: 'US$0.99', rating: 4.5, game_identity: 'ann#1',"
				+ " mayor: {username: 'bob', display_name: 'Bob Gamer', picture: ''},"
				+ " similar_games_mini: [{logical_package: '101', thumbnail_url_x80: 'http://img/s.png'}, {logical_package: '102'}],"
				+ " players_mini: [{username: 'bob', picture: 'http://img/bob.png'}]}"));
		// The name is trimmed of its surrounding spaces.
		assertEquals("Moon Miner", game.getName());
		// The icon is the x80 thumbnail, while the large thumbnail is listed as the text null.
		assertEquals("http://img/x80.png", game.getIconUrl());
		// The price US$0.99 reads back as $0.99.
		assertEquals("$0.99", game.getPrice());
		assertFalse(game.isFree());
		// Only one of the two similar games is kept. The parcel check below shows it is 101; 102
		// has no thumbnail_url_x80.
		assertEquals(1, game.getSimilarGames().size());
		// Game.fromUri on the game's own URI returns the very same cached object.
		assertSame(game, Game.fromUri(Uri.parse(game.getUri())));

		// the same logical package refreshes the same object; a price left out keeps the earlier one
		Game again = Game.createOrUpdate(new JSONObject("{package: 'com.example.moon', name: 'Moon Miner', logical_package: 4711, price: ''}"));
		// The sparse answer has the same logical package, so createOrUpdate returns the same
		// object.
		assertSame(game, again);
		// An empty price keeps the earlier $0.99.
		assertEquals("$0.99", again.getPrice());
		// The rating listed as 4.5 reads back as 5.0, and the players from the first answer
		// remain.
		assertEquals(5.0, again.getRating(), 0);
		assertEquals(1, again.getPlayers().size());

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(again, 0);
		// The position must be rewound to 0 before reading back what was just written.
		parcel.setDataPosition(0);
		Game copy = parcel.readParcelable(Game.class.getClassLoader());
		parcel.recycle();
		assertEquals("com.example.moon", copy.getPackageName());
		assertEquals("Moon Miner", copy.getName());
		assertEquals("4711", copy.getLogicalPackage());
		assertEquals("Bob Gamer", copy.getBoss().getDisplayName());
		assertEquals("101", copy.getSimilarGames().get(0).getLogicalPackage());
		assertEquals("bob", copy.getPlayers().get(0).getUsername());
		assertTrue(copy.hasGameIdentity());
		// The identity and loaded flags survive the parcel as well.
		assertTrue(copy.isServerDataLoaded());
	}
}
