/*
 * Builds a header showing a game's name and icon, inflated from a layout and filled in by the
 * constructor. setGame can refill it for another game. It also stores a user-ID listener that
 * callers can register.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;

public class GameQuestionsHeader extends FrameLayout {

	private UserIDSetListener userIDSetListener;
	
	public GameQuestionsHeader(Context context, Game game) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.game_questions_header, null));
		setGame(game);
	}
	
	/**
	 * Both views come from the inflated layout, so this only works after the constructor has added
	 * that layout.
	 */
	public void setGame(Game game){
		((HeyzapTextView)findViewById(R.id.game_name)).setText(game.getName());
		((SmartImageView)(findViewById(R.id.icon))).setImageUrl(game.getIconUrl());
	}

	public void setUserIDSetListener(UserIDSetListener l) {
		userIDSetListener = l;
	}
	
	public interface UserIDSetListener {
		public void onUserIdSet(String userId);
	}
}
