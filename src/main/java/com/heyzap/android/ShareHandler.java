/*
 * Drives a posting form (check-in, tip, question or game share) whose checkboxes choose Facebook,
 * Twitter and location sharing, then posts it through HeyzapRestClient. The constructor wires each
 * checkbox to its login flow, starts location updates through a static listener that writes into
 * loc, and registers this object for activity results. submit() builds the request from
 * paramSetter, the game, the toggles, badge preferences and loc, or asks for sign-in with
 * SHARE_WAITING so onLoginComplete can resubmit. Server replies pass through onCheckinComplete to
 * the overridable onComplete and onFailure hooks, and destroyDialogs stops the location updates.
 */
package com.heyzap.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.LoginSignupSplash;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class ShareHandler implements PreferenceManager.OnActivityResultListener {

	/**
	 * Request code given to ctx.login when an unregistered user checks Twitter; onActivityResult
	 * matches it to continue on to the Twitter connect screen.
	 */
	private static final int AUTH_BEFORE_TWITTER_CONNECT = 25;

	private HeyzapActivity ctx;
	protected String streamType;
	private Game game;

	private String submittingText;

	/**
	 * Seeded from the provider's last known fix and replaced by the static listener; stays null
	 * when no provider is enabled, in which case submit sends no coordinates.
	 */
	private Location loc = null;
	private LocationManager locationManager = null;

	private FacebookLogin facebookLogin;
	private TwitterLogin twitterLogin;

	private CheckBox facebookToggle;
	private CheckBox locationToggle;
	private CheckBox twitterToggle;

	private HashMap<String, String> analyticsParams;

	/* Login request code checked in onLoginComplete before resubmitting */
	public static final int SHARE_WAITING = 21;
	public static final int SHARE_SUCCESS = 1;

	/**
	 * Adds the content-specific request fields; submit calls it after stream_v2 is set and before
	 * the game context and share flags are added.
	 */
	private ParamSetter paramSetter;

	public static abstract class ParamSetter {
		public abstract void setParams(HeyzapRequestParams params);
	}



	/**
	 * One listener is shared by every ShareHandler and created once by the static initializer
	 * below.
	 */
	private static ShareLocationListener locationListener = null;
	static {
		locationListener = new ShareLocationListener();
	}

	private static class ShareLocationListener implements LocationListener {

		/**
		 * Weak so the static listener does not keep a handler and its activity alive; while null,
		 * incoming fixes are dropped.
		 */
		private WeakReference<ShareHandler> shareHandlerRef;

		public ShareLocationListener() {

		}

		@Override
		public void onLocationChanged(Location location) {

			if(shareHandlerRef != null) {
				ShareHandler shareHandler = shareHandlerRef.get(); 
				if(shareHandler != null) {
					shareHandler.loc = location;
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			//we don't need to care about this case
		}

		@Override
		public void onProviderEnabled(String provider) {
			//we don't need to care about this case
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			//we don't need to care about this case
		}

		/**
		 * Replaces any earlier handler, so fixes go only to the newest ShareHandler that found an
		 * enabled provider.
		 */
		public void setShareHandler(ShareHandler shareHandler) {
			shareHandlerRef = new WeakReference<ShareHandler>(shareHandler);
		}
	}

	public ShareHandler(final HeyzapActivity ctx,  Game game, ParamSetter paramSetter, CheckBox facebookToggle, 
			CheckBox twitterToggle, CheckBox locationToggle, final String shareType, String submittingText, RelativeLayout locationRow) {
		this.ctx = ctx;
		this.game = game;
		this.paramSetter = paramSetter;

		this.facebookToggle = facebookToggle;
		this.twitterToggle = twitterToggle;
		this.locationToggle = locationToggle;
		this.streamType = shareType;

		this.submittingText = submittingText;

		// Registration lets onActivityResult see both the Twitter pre-registration login result
		// and Facebook authorization results.
		ctx.registerActivityResultReceiver(this);

		boolean locationEnabled = false;
		// getBestProvider with true returns only enabled providers; without the network feature or
		// with a null provider, locationEnabled stays false and the location row is hidden.
		if(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
			locationManager = (LocationManager)this.ctx.getSystemService(Context.LOCATION_SERVICE);
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = locationManager.getBestProvider( criteria, true );
			if(provider != null) {
				locationEnabled = true;
				loc = locationManager.getLastKnownLocation(provider);
				locationListener.setShareHandler(this);
				// minTime and minDistance of 0 request every update; updates continue until
				// destroyDialogs removes the listener.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
		if(!locationEnabled && locationRow != null) {
			//Hide the relative layout with the toggle
			locationRow.setVisibility(View.GONE);
		}

		this.facebookLogin = new FacebookLogin(this.ctx, new FacebookLogin.FacebookLoginListener() {
			@Override
			public void onSuccess() {
				Analytics.event(shareType + "-facebook-success");
			}

			@Override
			public void onError(String err) {
				// A failed Facebook connect unchecks the box so the post does not ask for a share
				// that cannot happen.
				if(ShareHandler.this.facebookToggle != null) {
					ShareHandler.this.facebookToggle.setChecked(false);
				}
			}
		});

		if(facebookToggle != null) {
			facebookToggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box while unregistered or not Facebook-connected launches
					// Facebook connect; the saved default is written on every change, unchecks
					// included.
					if(isChecked && (!CurrentUser.isRegistered() || !CurrentUser.get().isFacebookConnected())) {
						Analytics.event(shareType + "-facebook-share-clicked-non-facebook-user");
						ShareHandler.this.facebookLogin.launchFacebookConnect();
					}
					CurrentUser.setShareDefault("facebook", isChecked);
				}
			}) ;

			//Only pre-check when connected and sharing is the saved default
			facebookToggle.setChecked(
					CurrentUser.isRegistered()
					&& CurrentUser.get().isFacebookConnected()
					&& CurrentUser.isShareDefault("facebook")
					);

		}
		if(twitterToggle != null) {

			// The Twitter login helper exists only when a Twitter checkbox exists; its error and
			// cancel callbacks uncheck that box.
			twitterLogin = new TwitterLogin(this.ctx) {

				@Override
				public void onSuccess(JSONObject r) {
					Analytics.event(shareType + "-twitter-success");

				}

				@Override
				public void onError(Throwable err) {
					ShareHandler.this.twitterToggle.setChecked(false);
				}

				@Override
				public void onCancel() {
					ShareHandler.this.twitterToggle.setChecked(false);
				}
			};

			twitterToggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unregistered users go to sign-in first and continue in onActivityResult via
					// AUTH_BEFORE_TWITTER_CONNECT; registered users without a Twitter link see the
					// Twitter login directly.
					if(isChecked) {
						if(!CurrentUser.isRegistered()) {
							ShareHandler.this.ctx.login(AUTH_BEFORE_TWITTER_CONNECT, "REGISTER TO SHARE WITH TWITTER");
							Analytics.event(shareType + "-twitter-share-clicked-non-loggedin-user");
						}else if(!CurrentUser.get().isTwitterConnected()){
							Analytics.event(shareType + "-twitter-share-clicked-non-twitter-user");
							twitterLogin.show();
						}
					}
					CurrentUser.setShareDefault("twitter", isChecked);
				}
			}) ;

			// This fires the listener attached just above, which rewrites the same share default;
			// because the value is true only for a registered, connected user, no login flow
			// starts.
			twitterToggle.setChecked(
					CurrentUser.isRegistered()
					&& CurrentUser.get().isTwitterConnected()
					&& CurrentUser.isShareDefault("twitter")
					);
		}

		// Shared fields reused by the loaded, success and request-login analytics events.
		analyticsParams = new HashMap<String, String>();
		analyticsParams.put("packageName", game.getPackageName());
		analyticsParams.put("checkin-type", "manual");

		Analytics.event(shareType + "-loaded", analyticsParams);
	}

	/**
	 * The static listener otherwise keeps receiving fixes after the form is gone.
	 */
	public void destroyDialogs() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void submit() {
		if(CurrentUser.isRegistered()) {
			// Only "question" maps to a different endpoint, "add_question"; every other type,
			// "tip" included, posts to an endpoint named after itself.
			String endpoint = streamType;
			if(streamType.equals("tip")){
				endpoint = "tip";
			}else if(streamType.equals("question")){
				endpoint = "add_question";
			}

			ctx.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("stream_v2", "true");
			paramSetter.setParams(params);
			// Exactly one context field is sent: the logical package when present, otherwise the
			// plain package name.
			if(game.getLogicalPackage() != null) {
				params.put("logical_game_context_package", game.getLogicalPackage()) ;
			} else {
				params.put("game_context_package", game.getPackageName());
			}

			if (facebookToggle != null && facebookToggle.isChecked()) {
				params.put("share_facebook", "1");
				Analytics.event(streamType + "-with-facebook-share");
			}
			if (twitterToggle != null && twitterToggle.isChecked()) {
				params.put("share_twitter", "1");
				Analytics.event(streamType + "-with-twitter-share");
			}


			// A missing preference counts as true, so both badge flags are sent unless the user
			// turned them off.
			if(Utils.getPreferences().getBoolean("share_badge_facebook", true)) {
				params.put("share_facebook_badge", "true");
			}
			if(Utils.getPreferences().getBoolean("share_badge_twitter", true)) {
				params.put("share_twitter_badge", "true");
			}

			// Coordinates go out only when a fix exists and the location box exists and is
			// checked.
			if(this.loc != null && locationToggle != null && locationToggle.isChecked()){
				params.put("location_lat", Double.toString(loc.getLatitude()));
				params.put("location_long", Double.toString(loc.getLongitude()));
				params.put("location_accuracy", Double.toString(loc.getAccuracy()));
			}

			params.put("checkin_type", "manual");


			HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {

				@Override
				public void onSuccess(JSONObject response) {
					ShareHandler.this.onCheckinComplete(response);
				}
				@Override
				public void onFailure(Throwable e) {
					// Transport failures pass null while server-side failures pass the response,
					// so onFailure overrides must accept null.
					ShareHandler.this.onFailure(null);
				}
			};

			if(submittingText != null){
				responseHandler.setLoadingText(ctx, submittingText);
			}
			HeyzapRestClient.post(ctx, endpoint, params, responseHandler);
			// Runs right after the post is queued, before any response arrives.
			onShareSubmitted();
		}else{
			Analytics.event(streamType + "-request-login", analyticsParams);
			// With SHARE_WAITING, onLoginComplete resubmits after sign-in.
			if(streamType != null && streamType.equals("share_game")){
				ctx.login(SHARE_WAITING, "Sign in to Share game!");  //TODO: Put this in @strings
			}else {
				ctx.login(SHARE_WAITING, "Sign in to Check in!");//TODO: Put this in @strings
			}
		}
	}

	private void onCheckinComplete(JSONObject response) {

		// The failure text depends on the stream type; it is shown for non-200 statuses lacking a
		// server message and for unreadable JSON.
		String msgFailed = "Check in failed. Please retry";

		if(streamType.equals("tip")){
			msgFailed = "Could not add discussion. Please retry";
		}else if(streamType.equals("question")){
			msgFailed = "Could not add question. Please retry.";
		}

		// Non-200 replies throw to reach the catch blocks, so each failure ends in one
		// onFailure(response) call; when display_error_message is present no toast is shown here,
		// and a 404 without it shows the missing-game toast.
		try {
			if(response.getInt("status") == 200) {
				BadgeQueue.pullBadgesFromJSON(response);
				onComplete(response);

				// Rate-limited check-ins still reach onComplete but skip the success analytics
				// event.
				if(!response.optBoolean("checkin_rate_limited")){
					Analytics.event(streamType + "-success", analyticsParams);
				}

			}else {
				if(response.has("display_error_message")) {
					throw new Exception("failure: " + response.getString("display_error_message"));
				}else if(response.getInt("status") == 404) {
					Toast.makeText(ctx, "Game not in DB, contact support@company.example to let us know", Toast.LENGTH_LONG).show();
					throw new Exception("Failure");
				}else{
					Toast.makeText(ctx, msgFailed, Toast.LENGTH_LONG).show();
					throw new Exception("failure");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(ctx, msgFailed, Toast.LENGTH_LONG).show();
			onFailure(response);
		} catch (Exception e) {
			e.printStackTrace();
			onFailure(response);
		}
	}

	/**
	 * Overridable hooks; empty by default.
	 */
	public void onShareSubmitted(){}
	public void onComplete(JSONObject response){}
	public void onFailure(JSONObject response){}

	public void onLoginComplete(int requestCode) {

		// Resubmits only for the code submit() used, and only if sign-in produced a registered
		// user.
		if(requestCode == SHARE_WAITING) {
			if(CurrentUser.isRegistered()){
				this.submit();
			}
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AUTH_BEFORE_TWITTER_CONNECT) {
			// Only USER_LOGGED_IN and NEW_USER count as a finished sign-in. Anything else unchecks the
			// Twitter toggle.
			if (resultCode == LoginSignupSplash.USER_LOGGED_IN || resultCode == LoginSignupSplash.NEW_USER){
				// After sign-in, a user who is already Twitter-connected just logs an event and
				// the box stays checked; otherwise the Twitter login screen opens.
				if(CurrentUser.isRegistered() && CurrentUser.get().isTwitterConnected()){
					Analytics.event(streamType + "-twitter-share-clicked-twitter-user-post-register"); 
				}else{
					Analytics.event(streamType + "-twitter-share-clicked-non-twitter-user");
					Analytics.event(streamType + "-twitter-share-clicked-non-twitter-user-post-register"); 
					twitterLogin.show();
				}
			}else{
				Analytics.event(streamType + "-twitter-share-clicked-fail-on-register"); 
				twitterToggle.setChecked(false);
			}
		}else {
			// Every other request code is forwarded to Facebook authorization; the method returns
			// true in all cases.
			facebookLogin.authorizeCallback(requestCode, resultCode, data);
		}
		return true;
	}

	public final static int HAPPY_USER_CHECKIN_LIMIT = 20;
}
