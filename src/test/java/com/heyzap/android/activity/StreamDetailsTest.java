/*
 * Opens StreamDetails for stream item 7 as a notification would and waits until the item's
 * comments show. It checks that the load request named that item, then types into the footer's
 * text field and taps Post. After checking the /stream_comment request, it waits for a second
 * /get_stream_comments request. The h2000dp qualifier runs the test with a 2000dp screen height.
 */
package com.heyzap.android.activity;

import static com.heyzap.android.Screen.click;
import static com.heyzap.android.Screen.find;
import static com.heyzap.android.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.stub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StreamDetailsTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void showsTheItemsCommentsAndPostsANewOne() throws Exception {
		standIn.signIn();
		// as JavascriptInterface opens it for a notification about a stream item
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetails.class);
		// The id is put as an int extra, yet both requests below carry it as the string "7".
		intent.putExtra("streamId", 7);
		StreamDetails details = Robolectric.buildActivity(StreamDetails.class, intent).setup().get();

		StandIn.await(() -> texts(details).contains("Level 3 took me all week"));
		assertTrue(texts(details).contains("1 person likes this"));
		ApiServer.Request load = standIn.server.last("/get_stream_comments");
		assertEquals("7", load.params.get("stream_item_id"));

		// Only the footer is searched, so the EditText and the Post button are the comment form's
		// own and not views elsewhere in the screen.
		View form = details.findViewById(R.id.footer);
		find(form, EditText.class).setText("Try the left lane");
		click(form, "Post");
		StandIn.await(() -> standIn.server.last("/stream_comment") != null);
		ApiServer.Request post = standIn.server.last("/stream_comment");
		assertEquals("POST", post.method);
		assertEquals("Try the left lane", post.params.get("message"));
		assertEquals("7", post.params.get("stream_item_id"));
		// the feed reloads once the post went through
		StandIn.await(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/get_stream_comments")).count() == 2);
	}
}
