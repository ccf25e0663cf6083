/*
 * Shows a swipeable gallery whose adapter comes from one of three sources in the intent. For the
 * image_ids and endpoint sources, a DynamicImageAdapter holds the image ids. The delete and
 * make-default handlers use it to find the image under the current selection and tell the server.
 * Outcomes go back to the caller through result codes. RESULT_OK means a delete happened, and the
 * two custom codes cover a changed default and the empty-gallery case.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.adapter.DynamicImageAdapter;
import com.heyzap.android.adapter.SmartImageAdapter;
import com.heyzap.android.dialog.ImageDeleteDialog;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONObject;

/**
 * Full-screen image gallery. It shows the "image_urls" extra, the "image_ids" extra, or the images
 * an "endpoint" returns for the "params" bundle, starting at "image_index". With "showControls"
 * (the owner's own pictures) each image offers delete and make-default.
 */
public class SimpleGallery extends HeyzapActivity {

	/**
	 * Result codes that UserProfile reads.
	 */
	private static final int DEFAULT_IMAGE_CHANGED = 4040;
	/**
	 * Returned from onEmptyStack when the owner has no pictures.
	 */
	private static final int ADD_PICTURE_RESULT = 4141;

	private Gallery gallery;
	private DynamicImageAdapter adapter;
	private boolean showControls;
	/**
	 * Set only for the endpoint source, from the "type" entry of the params bundle; it is null
	 * otherwise and is then sent as-is by onSetDefaultImage.
	 */
	private String imageKind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_gallery);
		gallery = (Gallery) findViewById(R.id.gallery);

		Bundle extras = getIntent().getExtras();
		showControls = extras.getBoolean("showControls", false);
		// "type" selects the image size the adapter loads and defaults to "big".
		String type = extras.containsKey("type") ? extras.getString("type") : "big";
		if (extras.containsKey("analytics_tag")) {
			setPageViewAnalyticsProperty("tag", extras.getString("analytics_tag"));
		}

		// This branch builds a SmartImageAdapter without controls and leaves the adapter field
		// null.
		if (extras.containsKey("image_urls")) {
			gallery.setAdapter(new SmartImageAdapter(this, extras.getStringArrayList("image_urls"), 0));
		} else {
			if (extras.containsKey("image_ids")) {
				adapter = new DynamicImageAdapter(this, showControls, extras.getStringArrayList("image_ids"), type);
			} else {
				// Every entry of the "params" bundle is sent as a string request parameter.
				HeyzapRequestParams params = new HeyzapRequestParams();
				// Reached when neither image_urls nor image_ids is given, so the intent must then
				// carry a "params" bundle and an "endpoint".
				Bundle paramsBundle = extras.getBundle("params");
				for (String key : paramsBundle.keySet()) {
					params.put(key, paramsBundle.getString(key));
				}
				imageKind = paramsBundle.getString("type");
				adapter = new DynamicImageAdapter(this, showControls, extras.getString("endpoint"), params, type);
			}
			gallery.setAdapter(adapter);
		}
		// image_index defaults to 0, the first image.
		gallery.setSelection(extras.getInt("image_index", 0));
	}

	/**
	 * Nothing to show. The owner is sent on to add a picture; anyone else gets a note.
	 */
	public void onEmptyStack() {
		// showControls marks the owner's own gallery.
		if (showControls) {
			setResult(ADD_PICTURE_RESULT);
		} else {
			Toast.makeText(this, "No pictures yet", Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Delete control of an image (android:onClick in dynamic_image_gallery_view).
	 */
	public void onDeleteImage(View v) {
		new ImageDeleteDialog(this, adapter.getImageIdForPosition(gallery.getSelectedItemPosition())).show();
	}

	/**
	 * Confirmed from ImageDeleteDialog. The profile refreshes on the RESULT_OK.
	 */
	public void onDeleteCurrentImage() {
		int position = gallery.getSelectedItemPosition();
		HeyzapRequestParams params = new HeyzapRequestParams("image_id", adapter.getImageIdForPosition(position));
		// Posted without a response handler. The image is removed locally straight away, without
		// waiting for the server.
		HeyzapRestClient.post(this, "delete_image", params);
		adapter.removeItemAtPosition(position);
		// Set before the possible finish, so the caller sees RESULT_OK even when the last image
		// was removed.
		setResult(RESULT_OK);
		if (adapter.getCount() == 0) {
			finish();
		}
	}

	/**
	 * Make-default control of an image (android:onClick in dynamic_image_gallery_view). Once the
	 * server accepts, the gallery closes and hands the image id back.
	 */
	public void onSetDefaultImage(View v) {
		// Final so that the response handler can return it after the selection may have changed.
		final String imageId = adapter.getImageIdForPosition(gallery.getSelectedItemPosition());
		HeyzapRequestParams params = new HeyzapRequestParams("image_id", imageId);
		params.put("type", imageKind);
		// The result is set only on success; a failed request leaves the gallery open with no
		// result set.
		HeyzapRestClient.post(this, "set_default_image", params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Intent data = new Intent();
				data.putExtra("image_id", imageId);
				setResult(DEFAULT_IMAGE_CHANGED, data);
				finish();
			}
		});
	}
}
