/*
 * Lets the viewer ask another player to add them in a given game. setUser stores the target user
 * and player id and redraws. setGame must also be called before a click, because the click handler
 * reads the game's package name. updateState shows a check mark once the user is flagged as
 * recently completed, and otherwise shows a lazily built green button. Clicking that button posts
 * an add_other_player request; on success it flags the user, opens a confirmation dialog and
 * redraws.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.dialog.AddMeDialog;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import org.json.heyzap.JSONObject;

public class AddMeButton extends UserActionButton {

	private Button addMeButton;
	private User user;
	private String playerId;
	private Game game;

	public AddMeButton(Context context) {
		super(context);
	}

	public AddMeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Redraws right away, so the check mark or the button matches the new user's
	 * recently-completed flag.
	 */
	public void setUser(User user, String playerId) {
		this.user = user;
		this.playerId = playerId;
		updateState();
	}
	
	public void setGame(Game game) {
		this.game = game;
	}
		
	@Override
	public void updateState() {
		hideEverything();
		// The success callback below sets this flag, so after a successful request the next redraw
		// swaps the button for the check mark.
		if(user.wasRecentlyCompleted()) {
			getCheckMark().setVisibility(VISIBLE);
		} else {
			getAddMeButton().setVisibility(VISIBLE);
		}
	}
	
	protected Button getAddMeButton() {
		// The button and its listener are built once on first use and reused afterwards;
		// hideEverything skips the button while it is still null.
		if(addMeButton == null) {
			addMeButton = getButton();

			addMeButton.setText("Add me");
	        addMeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	        addMeButton.setBackgroundResource(R.drawable.btn_green_drawable);

	        addMeButton.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The fields are copied into finals at click time, so the response callbacks
	            	// use the game, user and id that were current when the request went out, even
	            	// if setUser or setGame runs before the reply.
	            	final Game game = AddMeButton.this.game;
	            	final User user = AddMeButton.this.user;
	            	final String gameID = AddMeButton.this.playerId;
	                setLoading();
	                String analyticsName = "";
	                if (getContext() instanceof HeyzapActivity) {
						HeyzapActivity activity = (HeyzapActivity)getContext();
	                	analyticsName = activity.getAnalyticsName();
	                }

	    			HeyzapRequestParams params = new HeyzapRequestParams();
	    			params.put("other_user", user.getUsername());
	    			params.put("game_context_package", game.getPackageName());

	            	final AddMeButton self = AddMeButton.this;
					HeyzapRestClient.post(v.getContext(), "add_other_player", params,
							new HeyzapResponseHandler() {
								@Override
								public void onSuccess(JSONObject jobj) {
									user.setRecentlyCompleted(true);
									
									new AddMeDialog(self.getContext(), game, user, gameID, true).show();
									self.updateState();
								}
								@Override
								public void onFailure(Throwable e) {
									// On failure the flag stays unset, so the redraw shows the add
									// button again and the user can retry.
									self.updateState();
								}
					});
	            }
	        });
		}
		
		return addMeButton;
    }

	@Override
	protected void hideEverything() {
		super.hideEverything();
		// The null check is needed because the button only exists after getAddMeButton has run
		// once.
		if(addMeButton != null) addMeButton.setVisibility(GONE);
	}
}
