/*
 * Checks which Feedlette class each factory builds from one server row. It covers the base
 * FeedletteFactory, PeopleTabPlayersFeedletteFactory and GroupedStreamFeedletteFactory. Every case
 * calls getFeedlette with a shared empty response and a null third argument, then compares only
 * the class of the result, so a null result means the row was dropped. The grouped test first puts
 * a user into the model so that an anchor naming that user can resolve.
 */
package com.heyzap.android.feedlette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.heyzap.android.model.User;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.heyzap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which row class a feed's server row becomes, as WebFeedView asks its factory for each row. */
@RunWith(RobolectricTestRunner.class)
public class FeedletteFactoriesTest {
	/**
	 * One empty object is passed as the whole response to every call, so each row here must
	 * resolve from its own fields alone.
	 */
	private static final JSONObject RESPONSE = new JSONObject();

	private static Feedlette row(FeedletteFactory factory, String json) throws Exception {
		// Parses the row from fresh JSON text and passes null as the third argument, the same call
		// the tip-row case below makes directly.
		return factory.getFeedlette(new JSONObject(json), RESPONSE, null);
	}

	private static Class<?> classOf(Feedlette feedlette) {
		// Maps a null row to null so that assertEquals and assertNull can both compare on the
		// class alone.
		return feedlette == null ? null : feedlette.getClass();
	}

	@Test
	public void theBaseFactoryMapsEachActionAndGivesNoRowForAnUnknownOrBrokenOne() throws Exception {
		FeedletteFactory factory = new FeedletteFactory();
		// User fields spliced into several row texts below. A row holding only these fields has no
		// action and yields null.
		String user = "\"username\": \"bob\", \"display_name\": \"Bob Gamer\", \"picture\": \"\"";

		// a question, as the tip row of a user's stream
		JSONObject question = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_stream_for_user.json"))))
				.getJSONArray("stream").getJSONObject(1).put("action", "question");
		// The stub path is relative to the working directory, so the test must run from a folder
		// next to stubs. The second stream entry had its action overwritten to question by put,
		// which returns the same object.
		assertEquals(TipStreamFeedlette.class, classOf(factory.getFeedlette(question, RESPONSE, null)));
		assertEquals(DividerFeedlette.class, classOf(row(factory, "{\"action\": \"divider\", \"divider_text\": \"Friends\"}")));
		assertEquals(UserFeedlette.class, classOf(row(factory, "{\"action\": \"user\", " + user + "}")));
		// user and suggested_user map to the same row class.
		assertEquals(UserFeedlette.class, classOf(row(factory, "{\"action\": \"suggested_user\", " + user + "}")));
		assertEquals(UserSearchFeedlette.class, classOf(row(factory, "{\"action\": \"global_user_search\"}")));
		// what the server may add later, a row without an action, and a known action missing its fields: no row
		assertNull(row(factory, "{\"action\": \"poll\", " + user + "}"));
		assertNull(row(factory, "{" + user + "}"));
		// A divider needs divider_text: with it, as above, the row is a DividerFeedlette; without
		// it, the result is null.
		assertNull(row(factory, "{\"action\": \"divider\"}"));
	}

	@Test
	public void thePeopleTabsPlayersAreDividersJumpsAndFriendsByGame() throws Exception {
		PeopleTabPlayersFeedletteFactory factory = new PeopleTabPlayersFeedletteFactory();

		assertEquals(PlayFriendsDividerFeedlette.class, classOf(row(factory, "{\"action\": \"divider\", \"divider_text\": \"Space Racer\"}")));
		assertEquals(JumpFeedlette.class, classOf(row(factory, "{\"action\": \"jump\", \"label\": \"See all\", "
				+ "\"endpoint\": \"/in_game_api/pwf/friend_players\", \"title\": \"Space Racer\"}")));
		// This row has no action, but pwf_status and logical_mobile_game_id make it a
		// friend-by-game row. The base factory gives null for a row without an action, as the
		// first test shows.
		assertEquals(PeopleTabPlayFriendsUserFeedlette.class, classOf(row(factory, "{\"username\": \"bob\", \"display_name\": \"Bob Gamer\", "
				+ "\"pwf_status\": \"playable\", \"logical_mobile_game_id\": \"101\"}")));
		// other actions are the base factory's
		assertEquals(UserFeedlette.class, classOf(row(factory, "{\"action\": \"user\", \"username\": \"bob\", \"display_name\": \"Bob Gamer\"}")));
		// a jump without its endpoint, and a friend without a game: no row
		assertNull(row(factory, "{\"action\": \"jump\", \"label\": \"See all\"}"));
		// These are the same fields as the friend row above minus the game fields, so those two
		// fields decide the outcome.
		assertNull(row(factory, "{\"username\": \"bob\", \"display_name\": \"Bob Gamer\"}"));
	}

	@Test
	public void aGroupedItemIsOneRowUnlessItsAnchorIsUnknown() throws Exception {
		GroupedStreamFeedletteFactory factory = new GroupedStreamFeedletteFactory();
		// Registers bob in the model so that the first anchor, of type user with id bob, resolves.
		// The id nobody-known is never registered.
		User.createOrUpdate(new JSONObject("{\"username\": \"bob\", \"display_name\": \"Bob Gamer\", \"picture\": \"\"}"));

		assertEquals(GroupedStreamFeedlette.class, classOf(row(factory, "{\"id\": 9101, \"title\": \"<b>Bob Gamer</b> is playing\", "
				+ "\"anchor\": {\"type\": \"user\", \"id\": \"bob\"}}")));
		assertNull(row(factory, "{\"id\": 9102, \"title\": \"<b>Nobody</b> is playing\", \"anchor\": {\"type\": \"user\", \"id\": \"nobody-known\"}}"));
		// An anchor without a type also gives no row, even though its id is a known user.
		assertNull(row(factory, "{\"id\": 9103, \"anchor\": {\"id\": \"bob\"}}"));
	}
}
