/*
 * Shows one grouped stream entry by inflating its layout into this frame and filling the user
 * icon, title, metadata line and game icon with fixed sample text and image addresses. Every
 * constructor runs the same setup, so the content is the same however the view is created.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;

public class GroupedStreamView extends FrameLayout {

	public GroupedStreamView(Context context) {
		super(context);
		init();
	}

	public GroupedStreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GroupedStreamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init () {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the layout root's own parameters are dropped and addView
		// below gives it the frame's default match-parent size.
		View contents = inflater.inflate(R.layout.grouped_stream, null);
		
		this.addView(contents);
		
		SmartImageView userIcon = (SmartImageView) contents.findViewById(R.id.user_icon);
		userIcon.setImageUrl("http://cdn1.example/imgcache/img:0d9febd28f647da88c275688f7086c5a-type:small");
		
		HeyzapTextView title = (HeyzapTextView) contents.findViewById(R.id.title);
		title.setText("Sam did some cool stuff");
		
		HeyzapTextView metadata = (HeyzapTextView) contents.findViewById(R.id.metadata);
		metadata.setText("3m • San Francisco");
		
		SmartImageView gameIcon = (SmartImageView) contents.findViewById(R.id.game_icon);
		gameIcon.setImageUrl("http://cdn2.example/mobile_game_icon_com.creativemobile.DragRacing");
	}

}
