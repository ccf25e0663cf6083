/*
 * Gets a score-share message from the user and posts it. onCreate reads the level id and any
 * prefill text, then opens UserTextEntryForm straight away. When the form returns text,
 * doSharePost sends it to the leaderboard share endpoint along with the Facebook and Twitter
 * choices. A successful post logs analytics and finishes. No network or a failed post shows a
 * toast and reopens the form with the same text, and cancelling the form finishes this activity.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;

import java.util.HashMap;

import org.json.heyzap.JSONObject;

/**
 * Wrapper for the user text entry form for score share, to handle all post.
 */
public class ScoreShareUserTextEntryFormWrapper  extends HeyzapActivity
{ 	
	/**
	 * Intent extra key under which the caller passes a Game parcelable.
	 */
	public static final String EXTRA_GAME = "game";
	/**
	 * Request code that links the text-entry form's result back to onActivityResult.
	 */
	private static final int REQUEST_CODE_USER_TEXT_ENTRY_FORM = 1;

	private Game      game;
	private String	  levelId;	
	private String    prefill;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
    	
    	game = (Game) getIntent().getParcelableExtra(EXTRA_GAME);
    	levelId = getIntent().getStringExtra("levelId");
    	prefill = getIntent().getStringExtra("prefill");

    	launchTextEntryForm(prefill);
	}	


    /* (non-Javadoc)
  	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
  	 */
  	@Override
  	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
 
  		switch (requestCode) {
  		case REQUEST_CODE_USER_TEXT_ENTRY_FORM:
  			// TEXT_ENTRY_DONE is the form's own result code for a finished post; only non-empty
  			// text is sent.
  			if ( resultCode == UserTextEntryForm.TEXT_ENTRY_DONE ) {  				
  				String text = data.getExtras().getString("text");

  				if ( text.length() > 0 ) {
  					boolean postFacebook = data.getExtras().getBoolean("facebook", false);
  					boolean postTwitter = data.getExtras().getBoolean("twitter", false);

  					doSharePost(text, postFacebook, postTwitter);
  				}
  				

  			} else if ( resultCode == RESULT_CANCELED ) {
  				// cancelled composing a post
  	    		finish();
  	    	}

  			break;
  		}
  	}  	
  	
  	/**
  	 * Reopens the form instead of posting when there is no network, so what the user typed is not
  	 * lost.
  	 */
  	public void doSharePost(final String text, final boolean facebookShare, final boolean twitterShare) {   
  		if ( !Utils.isNetworkAvailable() ) {
  			Toast.makeText(HeyzapApplication.getContext(),
	                "You need to be connected to the internet.", Toast.LENGTH_SHORT).show();
  			launchTextEntryForm(text);
  		} else {
  			HeyzapRequestParams params = new HeyzapRequestParams();
  	        params.put("message", text);
  	        // Each share flag is sent as "1" only when chosen; otherwise the key is left out.
  	        if (facebookShare) { params.put("facebook_share", "1"); }
  	        if (twitterShare) { params.put("twitter_share", "1"); }
  	        params.put("level", levelId);

  			HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
  				@Override
  				public void onSuccess(final JSONObject response) {
  					HashMap<String, String> hash = new HashMap<String, String>();
  	                hash.put("twitter_share", String.valueOf(twitterShare));
  	                hash.put("facebook_share", String.valueOf(facebookShare));
  					Analytics.event("score-shared-success", hash);
  					
  					finish();
  				}

  				@Override
  				public void onFailure(final Throwable e) {
  					Toast.makeText(HeyzapApplication.getContext(),
  			                "Could not post. Try again later", Toast.LENGTH_SHORT).show();
  					// Puts the same text back in the form so the user can try again after the
  					// failure toast.
  					launchTextEntryForm(text);
  				}
  				
  			}.setLoadingText(this, "Posting...");

  			HeyzapRestClient.post(this, "/in_game_api/leaderboard/share",
  							params,
  							responseHandler);
  		}
  	}
    
  	/**
  	 * Opens the text-entry form with the "Share Score" placeholder, a "Post" button and the social
  	 * share options. The initial text is added only when it is not null, which lets a retry show
  	 * what the user wrote before.
  	 */
  	private void launchTextEntryForm(String initialText) {
		String placeholderText ="Share Score";
		Intent i = new Intent(this, UserTextEntryForm.class);
		i.putExtra("placeholder", placeholderText);
        i.putExtra("buttonText", "Post");
        i.putExtra("showSocial", true);
        if ( initialText != null ) {
        	i.putExtra("text", initialText);
        }
        startActivityForResult(i, REQUEST_CODE_USER_TEXT_ENTRY_FORM);
	}
}
