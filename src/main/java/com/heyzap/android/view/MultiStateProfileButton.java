/*
 * Profile action button that swaps its label, background and click behavior by state. It starts in
 * FOLLOW when built from XML. Clicks call methods on the hosting profile activity and, for a
 * registered user, move FOLLOW to FOLLOWING or FOLLOW_REQUEST to FOLLOW_REQUESTED.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.UserProfile;
import com.heyzap.android.model.CurrentUser;

public class MultiStateProfileButton extends TextView {	

	public enum ButtonState {
		FOLLOW,
		FOLLOWING,
		PLAY,
		FOLLOW_REQUEST,
		FOLLOW_REQUESTED
	}
	
	/**
	 * The state init applies when the view is constructed.
	 */
	ButtonState initialState = ButtonState.FOLLOW;
	ButtonState currentState = null;
	
	public MultiStateProfileButton(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}
	
	public void init() {
		setState(initialState);
	}
	
	public void setState(ButtonState buttonState) {
		if (buttonState != currentState) {
			switch (buttonState) {
				case FOLLOW:
					setText("Follow");
					setBackgroundResource(R.drawable.btn_green_static_drawable);
					// Each listener casts the context to the profile activity, so the button needs
					// that activity as its host.
					setOnClickListener(new OnClickListener() { 
						@Override
						public void onClick(View v) {	
							((UserProfile) getContext()).onFollow(v);
							// Moves on only for registered users, so a guest stays on Follow and
							// can tap again.
							if (CurrentUser.isRegistered()) {
								setState(ButtonState.FOLLOWING);
							}
						}
					});
					break;
				case FOLLOWING:
					// FOLLOWING shows Play, and its click calls the activity's play action rather
					// than following again.
					setText("Play");
					setBackgroundResource(R.drawable.btn_blue_static_drawable);
					setOnClickListener(new OnClickListener() { 
						@Override
						public void onClick(View v) {
							((UserProfile) getContext()).onPlayUser(v);
						}
					});
					break;
				case FOLLOW_REQUEST:
					setText("Request to Follow");
					setBackgroundResource(R.drawable.btn_green_static_drawable);
					setOnClickListener(new OnClickListener() { 
						@Override
						public void onClick(View v) {
							((UserProfile) getContext()).onFollow(v);
							if (CurrentUser.isRegistered()) {
								setState(ButtonState.FOLLOW_REQUESTED);
							}
						}
					});
					break;
				case FOLLOW_REQUESTED:
					setText("Follow Requested");
					setClickable(false);
					setBackgroundResource(R.drawable.btn_blue_static_drawable);
					// The empty listener makes clicks in this state do nothing.
					setOnClickListener(new OnClickListener() { 
						@Override
						public void onClick(View v) {
						}
					});
					break;
			}
		}
	}
}
