/*
 * Builds a generic info dialog from values set before it is created: image, title, message and up
 * to one primary and one secondary button. The setters and button overrides only store values.
 * onCreate then applies them to the heyzap_info_dialog layout, falling back to the app icon when
 * no image was given.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;

public class HeyzapInfoDialog extends HeyzapDialog {

	private SmartImage image;
	private String message;
	private CharSequence title;
	private String primaryTitle;
	private View.OnClickListener primaryListener;
	private String secondaryTitle;
	private android.view.View.OnClickListener secondaryListener;
	
	public HeyzapInfoDialog(Context _context) {
		super(_context, true);
	}

	/**
	 * The stored title goes into the layout's title view; the base setTitle is not called.
	 */
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}
	
	public void setMessage(String message) {
		this.message = message;	
	}
	
	public void setImage(SmartImage image) {
		this.image = image;
	}
	
	/**
	 * Stores rather than adds, so a later call replaces an earlier one, and calls made after
	 * onCreate are not shown.
	 */
	@Override
	public void addPrimaryButton(String title, View.OnClickListener onClickListener) {
		this.primaryTitle = title;
		this.primaryListener = onClickListener;
	}

	@Override
	public void addSecondaryButton(String title, View.OnClickListener onClickListener) {
		this.secondaryTitle = title;
		this.secondaryListener = onClickListener;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = getLayoutInflater().inflate(R.layout.heyzap_info_dialog, null);
		setView(v);
		
		if (image != null)
			((SmartImageView) v.findViewById(R.id.image)).setImage(image);
        else
        	((SmartImageView) v.findViewById(R.id.image)).setImageResource(R.drawable.icon);
		
		if (this.primaryTitle != null)
			super.addPrimaryButton(this.primaryTitle, this.primaryListener);
        
        if (this.secondaryTitle != null)
        	super.addSecondaryButton(this.secondaryTitle, this.secondaryListener);
        
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.message)).setText(message);
	}
	
}
