/*
 * Writes a 24 by 16 PNG into a temporary folder and opens ScreenshotImage with that file's URI as
 * screenshot_url. It waits until the big picture view holds a bitmap, then checks its width of 24
 * to tell the decoded screenshot apart from any other drawable.
 */
package com.heyzap.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.heyzap.android.ImageContent;
import com.heyzap.android.R;
import com.heyzap.android.StandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotImageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsThePictureAtItsUrl() throws Exception {
		ImageContent.install();
		File png = folder.newFile("shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ScreenshotImage activity = Robolectric.buildActivity(ScreenshotImage.class,
				new Intent().putExtra("screenshot_url", png.toURI().toString())).setup().get();
		ImageView picture = (ImageView) activity.findViewById(R.id.big_picture);
		// The drawable may not be set right after setup, so the check waits until it is a
		// BitmapDrawable before the cast below.
		StandIn.await(() -> picture.getDrawable() instanceof BitmapDrawable);

		assertEquals(24, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}
}
