/*
 * Acts as an invisible relay: it starts the Intent passed in its extras and waits for its result.
 * After a non-cancelled result it either starts a follow-up Intent or shows the shared-play
 * overlay, then finishes. All settings come from the launching Intent's extras. setupFromExtras
 * fills the fields on every creation, and only onActivityResult reads them.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.dialog.PlaySharedOverlay;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.CheckinManager;

public class PlaySharedOverlayProxy extends Activity {

    /**
     * Key for the required Intent, stored as a Parcelable, that the proxy starts first.
     */
    public static final String EXTRA_INTENT = "intent";
    public static final String EXTRA_GAME = "game";
    public static final String EXTRA_DID_COMMENT = "didComment";
    public static final String EXTRA_FOLLOWING_INTENT = "followingIntent";
    public static final String EXTRA_RETURN_TO_PLAY_SHARED = "returnToPlayShared";

    private static final int REQUEST_CODE_INTENT = 1;
    private static final int REQUEST_CODE_FOLLOWING_INTENT = 2;
    
    private Game game;
    private boolean didComment;
    private Intent followingIntent;
    private boolean returnToPlaySharedOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The fields are not kept in saved state, so they are rebuilt from the Intent extras each
        // time the activity is created.
        setupFromExtras(getIntent().getExtras());
        
        // Launching only on first creation keeps a recreated proxy from starting the wrapped
        // activity a second time. The result from the first launch still comes back to
        // onActivityResult.
        if (savedInstanceState == null) {
            Intent intent = getIntent().getParcelableExtra(EXTRA_INTENT);        
            startActivityForResult(intent, REQUEST_CODE_INTENT);
        }
    }
    
    private void setupFromExtras(Bundle extras) {
        game = extras.getParcelable(EXTRA_GAME);
        didComment = extras.getBoolean(EXTRA_DID_COMMENT, false);
        followingIntent = extras.getParcelable(EXTRA_FOLLOWING_INTENT);
        returnToPlaySharedOverlay = extras.getBoolean(EXTRA_RETURN_TO_PLAY_SHARED, false);
    }


    @Override
    public void			onActivityResult			(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
			case REQUEST_CODE_INTENT: {
			    // A cancelled result skips both follow-ups but still finishes the proxy.
			    if (resultCode != RESULT_CANCELED) {
    			    // A following Intent takes precedence, so the overlay is shown only when no
    			    // following Intent was given and returnToPlayShared is true.
    			    if (followingIntent != null) {
    			        startActivityForResult(followingIntent, REQUEST_CODE_FOLLOWING_INTENT);
    			    } else if (returnToPlaySharedOverlay) {
    			        PlaySharedOverlay playSharedOverlay = new PlaySharedOverlay(HeyzapApplication.getContext(), game, didComment);
    			        int duration = 8000;
    			        playSharedOverlay.show(duration);
    			        CheckinManager.skipPackageWhenFromHeyzap(game.getPackageName());
    			        
    			    }
    			}	
				// finish() runs right after the following Intent is started, so the proxy does not
				// wait for that second result.
				finish();
				break;
			}
		}
    }
	    
}
