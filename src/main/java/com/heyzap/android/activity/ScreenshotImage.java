/*
 * Shows a single screenshot, loaded from the "screenshot_url" extra, in a SmartImageView.
 */
package com.heyzap.android.activity;

import android.os.Bundle;
import android.view.View;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.util.Logger;

public class ScreenshotImage extends HeyzapActivity {

    /**
     * Stays null when the activity starts without extras; setPicture is called anyway.
     */
    private String screenshotUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details_image);

		Bundle myIntentProperties = getIntent().getExtras();
		if (myIntentProperties != null) {
			screenshotUrl = myIntentProperties.getString("screenshot_url");
			Logger.log("screenshot out", screenshotUrl);
		}
        setPicture();
    }

    public void setPicture() {
        SmartImageView icon = (SmartImageView) findViewById(R.id.big_picture);
        icon.setImageUrl(screenshotUrl);
    }

    /**
     * Click handler that currently does nothing.
     */
    public void onPictureClick(View view) {

    }

}
