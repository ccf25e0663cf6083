/*
 * Lets the user write a comment on a game, posts it as a "tip" share, then shows the shared-play
 * overlay and closes. onCreate reads the Game from the extras and opens UserTextEntryForm for a
 * result. onActivityResult sends non-empty text to doGamePost. Empty text or a cancel goes
 * straight to showPlaySharedOverlayAndFinish with didComment false. doGamePost sends the form back
 * when offline, or submits through ShareHandler behind a progress dialog. Its callbacks then
 * finish through the same overlay method. The game field is set once in onCreate, and every later
 * step reads it.
 */
package com.heyzap.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.PlaySharedOverlay;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.CheckinManager;
import com.heyzap.android.util.Utils;

import org.json.heyzap.JSONObject;

public class PlaySharedOverlayComment extends HeyzapActivity {
    
    public static final String EXTRA_GAME = "game";
    
    private static final int REQUEST_CODE_USER_TEXT_ENTRY_FORM = 1;
    
    private Game game;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // The game must be loaded before the hint string below reads its name. If the extras hold
        // no Game under EXTRA_GAME, onCreate throws.
        setupFromExtras(getIntent().getExtras());
        
        String commentHint = "Comment on " + game.getName() + "...";
        Intent intent = new Intent(this, UserTextEntryForm.class);
        intent.putExtra("placeholder", commentHint);
        intent.putExtra("buttonText", "Post");
        // The form's result comes back to onActivityResult under this request code, so no other
        // step runs until the user leaves the form.
        startActivityForResult(intent, REQUEST_CODE_USER_TEXT_ENTRY_FORM);        
    }
    
    private void setupFromExtras(Bundle extras) {
        game = extras.getParcelable(EXTRA_GAME);
    }
    
    

    @Override
    public void			onActivityResult			(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
			case REQUEST_CODE_USER_TEXT_ENTRY_FORM: {
				switch (resultCode) {
						
					// result code sent by UserTextEntryForm when text was entered
					case UserTextEntryForm.TEXT_ENTRY_DONE:
						// The result must carry extras with a "text" string, or this throws. Only
						// non-empty text is posted.
						String comment = data.getExtras().getString("text");
						if (comment.length() > 0) {
						    doGamePost(comment);
						} else {
						    showPlaySharedOverlayAndFinish(false);
						}
						break;
					
					// A cancelled form still shows the overlay and finishes, with didComment
					// false.
					case RESULT_CANCELED:
					    showPlaySharedOverlayAndFinish(false);
						break;	
				}
			}
		}
    }
    
    public void doGamePost(final String comment) {
        // When offline, the form is reopened with the typed comment passed back as "text", and its
        // result loops into onActivityResult again. This launch sets no placeholder or button
        // text.
        if (!Utils.isNetworkAvailable()) {
            Context context = HeyzapApplication.getContext();
            int duration = Toast.LENGTH_SHORT;
            Toast.makeText(context, "You need to be connected to the internet.", duration).show();
            Intent intent = new Intent(this, UserTextEntryForm.class);
            intent.putExtra("text", comment);
            startActivityForResult(intent, REQUEST_CODE_USER_TEXT_ENTRY_FORM);
            return;
        }
        
        ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
            
            @Override
            public void setParams(HeyzapRequestParams requestParams) {
                // The format gives the key "tip_text", which matches the "tip" share type passed
                // to ShareHandler below.
                requestParams.put(String.format("%s_text", "tip"), comment);
            }
        };
        
        // The dialog holds only a spinner. It is shown after submit() and dismissed in both
        // ShareHandler callbacks before the activity finishes.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(new ProgressBar(this)).create();
        
        ShareHandler shareHandler = new ShareHandler(this, game, paramSetter, null, null, null, "tip", null, null) {
            
            @Override
            public void onComplete(JSONObject response) {
                alertDialog.dismiss();
                // didComment is true only on this success path. Failure and empty or cancelled
                // input pass false.
                showPlaySharedOverlayAndFinish(true);
            }
            
            @Override
            public void onFailure(JSONObject response) {
                alertDialog.dismiss();
                Toast toast = Toast.makeText(PlaySharedOverlayComment.this, "Could not add post", Toast.LENGTH_LONG);
                toast.show();
                showPlaySharedOverlayAndFinish(false);
            }
            
        };
        
        shareHandler.submit();
        
        alertDialog.show();
    }
    
    private void showPlaySharedOverlayAndFinish(boolean didComment) {
        // The overlay uses the application context rather than this activity, which finish() ends
        // a few lines later.
        PlaySharedOverlay playSharedOverlay = new PlaySharedOverlay(HeyzapApplication.getContext(), game, didComment);
        // PlaySharedOverlayProxy passes the same 8000 value to show().
        int duration = 8000;
        playSharedOverlay.show(duration);
        
        CheckinManager.skipPackageWhenFromHeyzap(game.getPackageName());
        
        finish();
    }

}
