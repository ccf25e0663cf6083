package com.heyzap.android.activity;

import static com.heyzap.android.activity.GroupableStreamDetailsTest.find;
import static com.heyzap.android.activity.GroupableStreamDetailsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.stub.ApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.heyzap.JSONObject;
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
		CurrentUser.setFromJson(new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/api/get_initial_data.json")))));
		// as JavascriptInterface opens it for a notification about a stream item
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetails.class);
		intent.putExtra("streamId", 7);
		StreamDetails details = Robolectric.buildActivity(StreamDetails.class, intent).setup().get();

		StandIn.await(() -> text(details).contains("Level 3 took me all week"));
		assertTrue(text(details).contains("1 person likes this"));
		ApiServer.Request load = standIn.server.last("/get_stream_comments");
		assertEquals("7", load.params.get("stream_item_id"));

		View form = details.findViewById(R.id.footer);
		((EditText) find(form, EditText.class)).setText("Try the left lane");
		find(form, "Post").performClick();
		StandIn.await(() -> standIn.server.last("/stream_comment") != null);
		ApiServer.Request post = standIn.server.last("/stream_comment");
		assertEquals("POST", post.method);
		assertEquals("Try the left lane", post.params.get("message"));
		assertEquals("7", post.params.get("stream_item_id"));
		// the feed reloads once the post went through
		StandIn.await(() -> standIn.server.requests().stream().filter(r -> r.path.equals("/get_stream_comments")).count() == 2);
	}
}
