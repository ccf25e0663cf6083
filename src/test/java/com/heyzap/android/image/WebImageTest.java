package com.heyzap.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.heyzap.android.ImageContent;
import com.heyzap.android.StandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebImageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What a SmartImageView shows once the image has loaded. */
	private static Bitmap shown(SmartImage image) {
		SmartImageView view = new SmartImageView(RuntimeEnvironment.getApplication());
		boolean[] done = {false};
		view.addOnCompleteListener(v -> done[0] = true);
		view.setImage(image);
		StandIn.await(() -> done[0]);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static WebImage resized(String url) {
		WebImage image = new WebImage(url);
		image.addFilter(new Filters.Resize(8, 8));
		return image;
	}

	@Test
	public void aPictureIsCachedApartPerFilterAndShownFromTheCacheOnceTheSourceIsGone() throws Exception {
		ImageContent.install();
		File png = folder.newFile("picture.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String url = png.toURI().toString();

		WebImage plain = new WebImage(url);
		assertEquals(24, shown(plain).getWidth());
		assertFalse(plain.isFromCache());
		WebImage filtered = resized(url);
		assertEquals(8, shown(filtered).getWidth());
		assertFalse(filtered.isFromCache());
		// each mask gives its own picture, the size of the mask
		WebImage masked = new WebImage(url);
		masked.addFilter(new Filters.Mask(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(10, shown(masked).getWidth());
		WebImage maskedOtherwise = new WebImage(url);
		maskedOtherwise.addFilter(new Filters.Mask(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888)));
		assertEquals(12, shown(maskedOtherwise).getWidth());

		assertTrue(png.delete());
		WebImage filteredAgain = resized(url);
		assertEquals(8, shown(filteredAgain).getWidth());
		assertTrue(filteredAgain.isFromCache());
		WebImage plainAgain = new WebImage(url);
		assertEquals(24, shown(plainAgain).getWidth());
		assertTrue(plainAgain.isFromCache());

		// a picture that can't be had shows nothing
		assertNull(shown(resized(new File(folder.getRoot(), "gone.png").toURI().toString())));
		assertNull(shown(new WebImage("")));
	}

	@Test
	public void aProfilePictureOfAKindIsAskedForFromTheImageCacheByIdAndKind() {
		DynamicImage picture = new DynamicImage("602", "big");
		// the kind is fixed once made
		picture.addOption("type", "small");
		assertEquals("http://images.example/imgcache/img:602-type:big", picture.urlFromOptions());
		DynamicImage served = new DynamicImage("602");
		served.addOption("type", "small");
		assertEquals("http://images.example/imgsrv/img:602-type:small", served.urlFromOptions());
	}
}
