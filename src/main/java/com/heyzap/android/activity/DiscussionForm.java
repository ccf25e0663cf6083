/*
 * Form for posting a new discussion about one game. onCreate shows the game's name and icon and
 * builds a ShareHandler tied to the Facebook, Twitter and location checkboxes, plus a ParamSetter
 * that supplies the message text as tip_text. addDiscussion rejects blank input, otherwise submits
 * through the handler and clears the box; the handler's onComplete passes the server reply to
 * onAddTipComplete, which on success queues a completion dialog, sets the NEW_DISCUSSION_CREATED
 * result and finishes. Login results and activity teardown are forwarded to the same handler.
 */
package com.heyzap.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.TipCompleteDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.DialogQueue;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DiscussionForm extends HeyzapActivity {
	
	private ShareHandler shareHandler;
    private Game game;
    private EditText messageBox;
    /**
     * Result code passed to setResult after a successful post, so the launching activity can tell
     * that a discussion was created.
     */
    public static int NEW_DISCUSSION_CREATED = 41; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.discussion_form);
        showHeaderBar();
        
        game = getIntent().getExtras().getParcelable("game");
        // Keeps the soft keyboard hidden when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        TextView textView = (TextView) findViewById(R.id.game_title);
        textView.setText(game.getName());
        
        SmartImageView smartImageView = (SmartImageView) findViewById(R.id.game_icon);
		smartImageView.setImage(game.getIcon(), R.drawable.default_games_icon);
		
		CheckBox facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
		CheckBox twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
		CheckBox locationToggle = (CheckBox) findViewById(R.id.location_toggle_button);

		messageBox = (EditText) findViewById(R.id.message);
		
		// create the anonymous ParamSetter
		ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
			@Override
			public void setParams(HeyzapRequestParams params) {
				// Reads the box each time the handler asks for params, so whatever text is present
				// at that moment is sent.
				params.put("tip_text", messageBox.getText().toString());
			}
		};
		
		// create the ShareHandler
		shareHandler = new ShareHandler(this, game, paramSetter, facebookToggle, twitterToggle, locationToggle, "tip", "Posting Discussion...", null) {
			@Override
			public void onComplete(final JSONObject json) {
				onAddTipComplete(json);
			}
		};
    }
    
    @Override
    public void onDestroy() {
    	// Lets the handler release its dialogs before the activity is torn down.
    	shareHandler.destroyDialogs();
    	super.onDestroy();
    }
    
    @Override
    public void onLoginComplete(final int action, final int resultCode) {
    	// Only the action is forwarded; resultCode is not used here.
    	shareHandler.onLoginComplete(action);
    }

    public void addDiscussion(View view) {    	
    	String contents = messageBox.getText().toString();
    	
    	// Whitespace-only input such as three spaces trims to length 0 and is rejected with a
    	// toast, so nothing is submitted.
    	if (contents == null || contents.trim().length() == 0) {
    		Toast.makeText(this, "Please enter a discussion message.", Toast.LENGTH_LONG).show();
    		return;
    	}
		shareHandler.submit();
		// Cleared only after submit has been called, since the ParamSetter takes its text from
		// this same box.
		messageBox.setText("");
    }
    
    /**
     * Success needs both status 200 and success true; any other combination shows the failure
     * toast, and a missing key throws JSONException, which shows the same toast.
     */
    private void onAddTipComplete(final JSONObject response) {
        try {
            if (response.getInt("status") == 200) {
            	if (response.getBoolean("success") == true) {
	            	// Built later from a Context the queue supplies, not from this activity, which
	            	// finishes right after queuing it; the badges come from the same response.
	            	DialogQueue.FutureDialog future = new DialogQueue.FutureDialog() {
	            		@Override
	            		public Dialog build(Context c) {
	            			return new TipCompleteDialog(c, game, BadgeQueue.pullBadgesFromJSON(response));
	            		}
	            	};
	                DialogQueue.instance().add(future, DialogQueue.PRIORITY_HIGH);
	                setResult(NEW_DISCUSSION_CREATED);
	                finish();
	                Analytics.event("discussion-added-success");
            	} else {
            		Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
            	}
            } else {
            	Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
            }
            Analytics.event("tip-success");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Couldn't add your discussion :(", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Flips the same checkbox instance the ShareHandler was given in onCreate.
     */
    public void toggleFacebook(View v) {
    	CheckBox facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
    	facebookToggle.toggle();
    }
    
    
    public void toggleTwitter(View v) {
    	CheckBox twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
    	twitterToggle.toggle();
    }
}
