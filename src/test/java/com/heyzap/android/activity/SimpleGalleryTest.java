/*
 * Opens a game's details and waits for the name view to appear. It then triggers the screenshot
 * click for index 1 directly and builds SimpleGallery from the intent that click started. The
 * gallery must open with that same position selected, and the adapter's image id at that position
 * is checked.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;

import com.heyzap.android.R;
import com.heyzap.android.StandIn;
import com.heyzap.android.adapter.DynamicImageAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleGalleryTest {
	@Rule
	public StandIn standIn = new StandIn();

	@Test
	public void opensOnTheScreenshotClickedOnTheGamePage() {
		GameDetails details = Robolectric.buildActivity(GameDetails.class,
				new Intent().putExtra("game_package", "com.example.spaceracer")).setup().get();
		StandIn.await(() -> details.findViewById(R.id.name) != null);
		// Calls the handler with the index instead of tapping a thumbnail, so no thumbnail view
		// has to be found or laid out.
		details.onScreenshotsClick(1);
		Intent intent = shadowOf(details).getNextStartedActivity();

		SimpleGallery gallery = Robolectric.buildActivity(SimpleGallery.class, intent).setup().get();
		Gallery view = (Gallery) gallery.findViewById(R.id.gallery);

		// The selected position must equal the index passed to onScreenshotsClick, so the index
		// travels through the intent into the gallery.
		assertEquals(1, view.getSelectedItemPosition());
		assertEquals("502", ((DynamicImageAdapter) view.getAdapter()).getImageIdForPosition(1));
	}
}
