/*
 * Shares one or more badges on Facebook or Twitter once the user signs in to that service.
 * onCreate reads the target, badge names, newBoss flag and game from the extras, builds both login
 * helpers, and starts the one matching share_on. Each helper's success callback calls doBadgeShare
 * and then finishes; error or cancel just finishes. doBadgeShare shows its toast and records the
 * analytics event before the post is sent, without waiting for the server's answer.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.heyzap.android.FacebookLogin;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.TwitterLogin;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ContactCache;

import java.util.ArrayList;

import org.json.heyzap.JSONObject;

public class BadgeShare extends HeyzapActivity {
	static final int USER_LOGGED_IN = 1;
    private String shareOn;
    private ArrayList<String> badgeNames;
    private boolean newBoss = false;
    private Game game;
    private FacebookLogin facebookLogin;
    private TwitterLogin twitterLogin;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        shareOn = extras.getString("share_on");
        badgeNames = extras.getStringArrayList("badges");
        newBoss = extras.getBoolean("newBoss");
        game = (Game) extras.get("game");
		
		facebookLogin = new FacebookLogin(this) {
			@Override
			public void onFacebookLogin(boolean newUser) {
				doBadgeShare();
				finish();
			}

			@Override
			public void onError() {
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}
		};
		
    	// The phone number and email from ContactCache are attached to the Facebook login request.
    	facebookLogin.addParams("phone_number", ContactCache.getPhoneNumber());
    	facebookLogin.addParams("email", ContactCache.getEmailAddress());

		twitterLogin = new TwitterLogin(this) {
			@Override
			public void onSuccess(JSONObject r) {
				doBadgeShare();
				finish();
			}

			@Override
			public void onError(Throwable err) {
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}
		};

		// Only "facebook" and "twitter" start a login; any other share_on value starts neither and
		// leaves the activity open.
		if (shareOn.equals("facebook")) {
	        facebookLogin.launchFacebookConnect();			
		} else if (shareOn.equals("twitter")) {
			twitterLogin.show();
		}
	}
	
	protected void doBadgeShare() {
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("share_on", shareOn);
		// Badge names go out as one comma-separated string, so ["a","b"] becomes "a,b"; newBoss is
		// sent as "true" or "false".
		params.put("badges", TextUtils.join(",", badgeNames));
		params.put("new_boss", String.valueOf(newBoss));
		params.put("logical_game_context_package", game.getLogicalPackage());
		
		Analytics.event("complete-dialog-share-"+shareOn+"-done");
      	// The application context is used because this activity finishes straight after
      	// doBadgeShare returns.
      	Toast.makeText(HeyzapApplication.getContext(), "Shared your badge on "+shareOn, Toast.LENGTH_LONG).show();

		HeyzapRestClient.post(this, "share_badge", params, new HeyzapResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
			}
		});
	}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Facebook helper receives activity results; the Twitter flow completes through
		// its own callbacks.
		facebookLogin.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
