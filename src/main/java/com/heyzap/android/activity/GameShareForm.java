/*
 * Lets the user share a game with a message, optionally to Facebook and Twitter, through a
 * ShareHandler that posts to share_game. onCreate reads the game from the intent before setupView,
 * because setupView reads the game's name and icon. If the intent has no parcelable game, one is
 * built from the packageName extra. The handler pulls the message and username through a
 * ParamSetter, and its onComplete shows a toast and finishes the activity. Login results are
 * forwarded to the handler, and its dialogs are torn down in onDestroy.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Analytics;

import java.util.HashMap;

import org.json.heyzap.JSONObject;

public class GameShareForm extends HeyzapActivity {
	public static final int CHECKIN_WAITING = 21;
	public static final int CHECKIN_SUCCESS = 1;
	
	private Game game;
	private EditText commentBox;

    private CheckBox twitterToggle;
    private CheckBox facebookToggle;
    
    RelativeLayout locationRow;

    /**
     * These defaults reach the checkboxes only when resetView is set, through onResetToggles.
     */
    private boolean shareOnTwitter = false;
    private boolean shareOnFacebook = false;
    private boolean shareLocation = false;

    HashMap<String,String> analyticsParams;
    private boolean resetView;
	ShareHandler shareHandler;
	
	//screenshot variables
	private static final float SCREENSHOT_SIDE = 64F;
	private static final float SCREENSHOT_ALT_SIDE_RATIO = 0.66F;
	private static final String SCREENSHOT_PATH = "/files/hzSdkImage.png";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Analytics.eventWithUserState("game-share-form-shown");
    	
        super.onCreate(savedInstanceState);
                
        onNewIntent(getIntent());
        
        setupView();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	Bundle extras = intent.getExtras();
    	game = extras.getParcelable("game");
    	
    	//get basic info if game is null
    	if (game == null) game = new Game(extras.getString("packageName"));
    }
    
    public void setupView() {
        setContentView(R.layout.game_share_form);
        
        showHeaderBar();
        setAllowDialogs(false);
        
        // Keeps the soft keyboard hidden when the form opens, until the comment box is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        TextView gameTitle = (TextView) findViewById(R.id.game_title);
        gameTitle.setText(this.game.getName());
        
    	SmartImageView gameIcon = (SmartImageView) findViewById(R.id.game_icon);
        gameIcon.setImage(this.game.getIcon(), R.drawable.default_games_icon);
        
        commentBox = (EditText) findViewById(R.id.checkin_message);
        facebookToggle = (CheckBox) findViewById(R.id.facebook_toggle_button);
        twitterToggle = (CheckBox) findViewById(R.id.twitter_toggle_button);
        
        if (resetView) onResetToggles();
        
        // Reads the comment box whenever the handler calls setParams, not when the setter is
        // created, so the text typed at that point is what is sent.
        ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
			@Override
			public void setParams(HeyzapRequestParams params) {
				params.put("message", commentBox.getText().toString());
				params.put("user", CurrentUser.get().getUsername());
			}
		};
        
		shareHandler = new ShareHandler(this, game, paramSetter, facebookToggle, twitterToggle, null, "share_game", "Sharing game...", locationRow) {
        	@Override
        	public void onComplete(JSONObject response) {
        		shareComplete(response);
        	}
        };
    }
    
    public void onResetToggles() {
		if (facebookToggle != null) facebookToggle.setChecked(shareOnFacebook);
		if (twitterToggle != null) twitterToggle.setChecked(shareOnTwitter);
    }

    @Override
    public void onDestroy() {
    	// shareHandler is assigned in setupView, which onCreate always calls.
    	shareHandler.destroyDialogs();
    	
    	super.onDestroy();
    }
    
    private void shareComplete(JSONObject checkinResponse) {
		Toast.makeText(this, "Game Share posted!", Toast.LENGTH_LONG).show();

		this.finish();
    }
    
    public void share(View v) {
    	// Guests still submit, but only registered users have their check-in count incremented.
    	if (CurrentUser.isRegistered()) CurrentUser.get().incrementCheckins();
    	
		shareHandler.submit();
		
		// The comment box is cleared right after submit returns.
		commentBox.setText("");
    }
    
    @Override
	public void onLoginComplete(int requestCode, int resultCode) {
		// The handler receives only the request code; the result code is not passed on.
		shareHandler.onLoginComplete(requestCode);
    }
    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }

	
    /**
     * Each toggle handler looks its checkbox up by id and flips it.
     */
    public void toggleFacebook(View v) {
    	CheckBox toggleButton = (CheckBox) findViewById(R.id.facebook_toggle_button);
    	
    	toggleButton.toggle();
    }
    
    public void toggleTwitter(View v) {
    	CheckBox toggleButton = (CheckBox) findViewById(R.id.twitter_toggle_button);
    	
    	toggleButton.toggle();
    }
    
    public void toggleLocation(View v) {
    	CheckBox toggleButton = (CheckBox) findViewById(R.id.location_toggle_button);
    	
    	toggleButton.toggle();
    }
    
    public void toggleAutoCheckin(View v) {
    	CheckBox toggleButton = (CheckBox) findViewById(R.id.auto_checkin_toggle_button);
    	
    	toggleButton.toggle();
    }

}
