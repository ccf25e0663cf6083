/*
 * Offers to share a game with friends after the user leaves it, deciding when to appear from
 * timestamps stored in the game_share preferences. configurePackageListener registers a receiver
 * for the GAME_STOPPED broadcast. The receiver checks the app-wide and per-game intervals, play
 * duration and opt-out flag, then posts the dialog onto uiThreadHandler. Either button dismisses
 * the dialog and stamps the last-shown times, and the Play Friends button also opens the network
 * selector for the game. Every dismissal also stores the never-again checkbox.
 */
package com.heyzap.android.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.PrefsUtils;

public class GameShareDialog extends HeyzapDialog {
	// Duration Settings when turbo == false
		public static int SHARE_INTERVAL = 1000 * 60 * 60 * 24; 			// How frequently to run the dialog (app not game dependent)
		public static int SHARE_INTERVAL_PER_GAME = 1000 * 60 * 60 * 24 * 7;// How frequently to run the dialog per game
		public static int ONLY_SHOW_IF_GAME_PLAYED_FOR = 1000 * 60 * 5;		// Only run if user played game this long
	
	public static String homePackage = null;
	public static boolean turbo = false;
	public static boolean neverShare = false;
	public static Handler uiThreadHandler = null;
	private static String oldPackage = null;
	
	/**
	 * Shortens the intervals by dividing their current values, so each call shrinks them further.
	 * From the defaults, the daily 86,400,000 ms becomes 5,000 ms, the weekly value becomes 35,000
	 * ms and the five-minute play threshold becomes 5,000 ms.
	 */
	public static void turbo() {
		// Duration Settings for Turbo == true
			SHARE_INTERVAL          = SHARE_INTERVAL / 24 / 60 / 60 * 5;	// 5 seconds
			SHARE_INTERVAL_PER_GAME = SHARE_INTERVAL_PER_GAME / 24 / 60 /60 * 5; // 35 seconds
			ONLY_SHOW_IF_GAME_PLAYED_FOR = ONLY_SHOW_IF_GAME_PLAYED_FOR / 60; 	// 5 seconds
	}
	
	public GameShareDialog(Context _context, Game _game) {
		super(_context, true);
		this.game = _game;
	}
	
	protected Game game;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = getLayoutInflater().inflate(R.layout.game_share_dialog, null);
		setView(v);
		
		TextView sharePrompt = (TextView) findViewById(R.id.share_prompt);
		// The layout's prompt text is used as a format string, with the game name filling its
		// placeholder.
		sharePrompt.setText(String.format(sharePrompt.getText().toString(), game.getName()));

        ((TextView) findViewById(R.id.title)).setText("Play Friends");
    	
    	SmartImageView gameIcon = (SmartImageView) findViewById(R.id.icon);
    	gameIcon.setImage(game.getIcon());
    	
        addPrimaryButton("Play Friends", new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(v.getContext(), PlayFriendsNetworkSelector.class);
            	i.putExtra("game", game);
            	// NEW_TASK lets the start succeed even when the dialog was built from a
            	// non-activity context, as the receiver does with its own context.
            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            	v.getContext().startActivity(i);
            	dismiss();
            	Analytics.event("game-share-dialog-share-clicked");
            	updateDisplayPrefs(true);
            }
        });
        
        addSecondaryButton("Not now", new View.OnClickListener() {
            public void onClick(View v) {
            	dismiss();
            	Analytics.event("game-share-dialog-not-now");
            	updateDisplayPrefs(false);
            }
        });
        
        Analytics.event("game-share-dialog-shown");
	}
	
	/**
	 * Stamps both last-shown times with the current time and records whether sharing was chosen. A
	 * true value lets the next prompt skip the app-wide interval, though the per-game interval
	 * still applies.
	 */
	public void updateDisplayPrefs(boolean shared) {
		// update last-shown values
        SharedPreferences.Editor editor = PrefsUtils.getPrefs("game_share").edit();
        editor.putLong("last_shown", System.currentTimeMillis());
        editor.putLong(String.format("last_shown_for_%s", game.getPackageName()), System.currentTimeMillis());
        editor.putBoolean("last_share_clicked", shared);
        PrefsUtils.asyncCommit(editor);
	}
	
	public static void configurePackageListener(final Context c) {
    	c.registerReceiver(new BroadcastReceiver() {
    		
            public void onReceive(final Context context, Intent intent) {
            	
            	if (!CurrentUser.isRegistered())
            		return;
            	
            	// if game goes to background
	    		if (intent.getBooleanExtra("homePressed", false)) {
	    			final String gamePackage = intent.getStringExtra("package");
	    			final SharedPreferences prefs = PrefsUtils.getPrefs("game_share");
	    			
	    			Long _now = System.currentTimeMillis();
	    			// Missing timestamps default to 0, so a first prompt passes both interval
	    			// checks. For example, with the per-game stamp at 0, 0 + 604,800,000 ms is far
	    			// below any current epoch time.
	    			boolean timeForNextDialog = (prefs.getLong("last_shown", 0) + SHARE_INTERVAL) < _now;
	    			boolean timeForThisGame = prefs.getLong(String.format("last_shown_for_%s", gamePackage), 0) + SHARE_INTERVAL_PER_GAME < _now;
	    			long onlyShowTime = intent.getLongExtra("duration", 0);
	    			// The broadcast's duration must be strictly greater than the threshold; a
	    			// missing extra reads as 0 and never qualifies.
	    			boolean gamePlayedEnoughTime = onlyShowTime > ONLY_SHOW_IF_GAME_PLAYED_FOR;
	    			boolean neverAgain     = PrefsUtils.getPrefs().getBoolean("share_game_prompt_enabled", true) == false;
	    			boolean promptEnabled  = (neverAgain == false);
	    			boolean clickedShareLastTime = prefs.getBoolean("last_share_clicked", false);
	    			
	    			if ((timeForNextDialog || clickedShareLastTime) && timeForThisGame && gamePlayedEnoughTime && promptEnabled) {
	    				
	    				// uiThreadHandler must be assigned before a qualifying broadcast arrives,
	    				// since it is used without a null check to show the dialog on its thread.
	    				uiThreadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								new GameShareDialog(context, new Game(gamePackage)).show();
							}
						});
	    			}
	    		}
            }

        }, new IntentFilter("com.heyzap.android.intent.GAME_STOPPED"));
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		SharedPreferences.Editor editor = PrefsUtils.getPrefs().edit();
		// The checkbox is read after super.dismiss, and only a checked box is written, turning off
		// share_game_prompt_enabled. An unchecked box leaves any earlier choice as it was.
		boolean neverAgain = ((CheckBox) findViewById(R.id.never_again)).isChecked();
	    
	    if (neverAgain) {
	    	editor.putBoolean("share_game_prompt_enabled", !neverAgain);
	    	Analytics.event("game-share-dialog-never-again");
	    }
	    
	    PrefsUtils.asyncCommit(editor);
	}
	
}
