/*
 * Checks how the image adapter pages through a user's pictures and how the gallery closes when
 * there are none. The paging test builds the adapter itself against get_user_images and drives
 * getView by hand, so only the positions it asks for can trigger a request; the SimpleGallery
 * supplies the parent view. The closing test uses startGallery, which builds the intent the way
 * the profile opens a user's pictures, with showControls telling owner from visitor.
 */
package com.heyzap.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Gallery;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.activity.SimpleGallery;
import com.heyzap.android.net.HeyzapRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DynamicImageAdapterTest {
	@Rule
	public StandIn standIn = new StandIn();

	/** A user's profile pictures, as UserProfile opens them (the owner with the controls). */
	private static SimpleGallery startGallery(boolean owner) {
		Bundle params = new Bundle();
		params.putString("for_username", "bob");
		params.putString("type", "profile");
		// Both closing cases share this endpoint, params bundle and extras; only showControls
		// differs.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleGallery.class).putExtra("endpoint", "get_user_images")
				.putExtra("params", params).putExtra("type", "big").putExtra("analytics_tag", "profile").putExtra("showControls", owner);
		return Robolectric.buildActivity(SimpleGallery.class, intent).setup().get();
	}

	@Test
	public void aPageWithANextOffsetBringsTheNextOneAsTheGalleryNearsItsEnd() throws Exception {
		standIn.answer("get_user_images", "{\"status\": 200, \"images\": [\"601\", \"602\", \"603\", \"604\", \"605\", \"606\", \"607\", \"608\"], \"next_offset\": \"8\"}");
		// a gallery's adapter as SimpleGallery makes it, asked for views here alone
		SimpleGallery screen = Robolectric.buildActivity(SimpleGallery.class, new Intent(RuntimeEnvironment.getApplication(), SimpleGallery.class)
				.putStringArrayListExtra("image_ids", new ArrayList<String>(List.of("501")))).setup().get();
		Gallery gallery = (Gallery) screen.findViewById(R.id.gallery);
		HeyzapRequestParams params = new HeyzapRequestParams("for_username", "bob");
		params.put("type", "profile");
		DynamicImageAdapter adapter = new DynamicImageAdapter(screen, false, "get_user_images", params, "big");
		// The first page holds 8 ids, so the count reaching 8 means it has loaded.
		StandIn.await(() -> adapter.getCount() == 8);
		// The first request carries no offset.
		assertNull(standIn.server.last("/get_user_images").params.get("offset"));

		standIn.answer("get_user_images", "{\"status\": 200, \"images\": [\"609\", \"610\"]}");
		// the fifth picture from the end asks for nothing yet, the fourth for the next page
		adapter.getView(3, null, gallery);
		// Positions count from 0, so 8 - 4 = 4 puts position 4 inside the range that loads more,
		// while 8 - 3 = 5 keeps position 3 outside it.
		adapter.getView(4, null, gallery);
		StandIn.await(() -> adapter.getCount() == 10);
		// The next_offset string "8" from the first page is sent back as offset, along with the
		// original params.
		assertEquals("8", standIn.server.last("/get_user_images").params.get("offset"));
		assertEquals("bob", standIn.server.last("/get_user_images").params.get("for_username"));
		// The new ids append after the first page: "610" lands at index 9 of 10.
		assertEquals("610", adapter.getImageIdForPosition(9));

		// the last page had no next_offset: no more asked for; one request since the first page
		adapter.getView(9, null, gallery);
		// A fixed pause, since there is nothing to await for a request that should not come.
		Thread.sleep(300);
		assertEquals(1, standIn.server.requests().stream().filter(r -> r.path.equals("/get_user_images")).count());
	}

	@Test
	public void aGalleryWithNothingToShowCloses() throws Exception {
		standIn.answer("get_user_images", "{\"status\": 200, \"images\": []}");
		// the owner is sent on to add a picture
		SimpleGallery own = startGallery(true);
		// With no images the gallery finishes itself, and the owner's result code is checked.
		StandIn.await(() -> own.isFinishing());
		assertEquals(4141, shadowOf(own).getResultCode());

		// a visitor whose request fails is told there are none
		standIn.server.stop();
		SimpleGallery other = startGallery(false);
		StandIn.await(() -> other.isFinishing());
		assertEquals("No pictures yet", ShadowToast.getTextOfLatestToast());
	}
}
