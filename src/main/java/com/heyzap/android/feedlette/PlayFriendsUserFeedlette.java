/*
 * Shows one person in a play-with-friends feed for a single game, with a status-driven action
 * button that requests, accepts, plays with or invites them. The two-argument JSON constructor
 * copies the user record into fields and turns pwf_status, fb_uid and online_status into enum
 * values. render reuses or inflates the row through ViewHolder, binds the row to this item and
 * calls setStatus, which sets up the buttons for the current state. The click handlers post a REST
 * call, show the Facebook request dialog or open PlayFriendsDialog, then call setStatus again to
 * move the row to its next state. fireEvent tags each analytics event with the status held at the
 * moment it fires.
 */
package com.heyzap.android.feedlette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.heyzap.android.FacebookLogin;
import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.UserProfile;
import com.heyzap.android.dialog.PlayFriendsDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PlayFriendsUserFeedlette extends Feedlette {
	
	private WebImage userImage;
	protected String username = null;
	private String displayName = null;
	private String gameUsername = null;
	private String profileURL = null;
	private String facebookId = null;
	protected Game game;
	/**
	 * Current relationship state; setStatus overwrites it, and fireEvent reads it to build the
	 * user-type property.
	 */
	private PlayFriendsUserStatus status;
	private PlayFriendsOnlineStatus onlineStatus;
	private Spannable gameUsernameLine = null;
	/**
	 * True only when the record asked for it and a game username exists; render clears it after
	 * opening the dialog once.
	 */
	private boolean showPlayDialog;
	/**
	 * When true, the next setStatus on a bound holder clicks the action button it has just set up,
	 * then clears the flag.
	 */
	private boolean fireAction;
	
	/**
	 * Takes only the layout and reads nothing from jobj, so every field keeps its declared
	 * default.
	 */
	public PlayFriendsUserFeedlette(JSONObject jobj, int layout) throws JSONException {
		super(layout);
	}
	
	/**
	 * Field order matters: display_name overrides name, profile_pic_square overrides picture, and
	 * game_username must be read before show_play_dialog, which is only honoured when a game
	 * username exists. username is read whether or not name is present.
	 */
	public PlayFriendsUserFeedlette(JSONObject jobj, Game game) throws JSONException {
		super(R.layout.play_friends_user_feedlette);
		
		if (jobj.has("name")) displayName = jobj.getString("name");
		if (jobj.has("username")) username = jobj.getString("username");
		
		if (jobj.has("game_username")) gameUsername = jobj.getString("game_username");
		if (jobj.has("display_name")) displayName = jobj.getString("display_name");
		if (jobj.has("picture")) profileURL = jobj.getString("picture");
		if (jobj.has("profile_pic_square")) profileURL = jobj.getString("profile_pic_square");
		// Gated on gameUsername, so game_username must be parsed before this line; for example
		// show_play_dialog=true with no game_username leaves the flag false.
		if (jobj.has("show_play_dialog")) showPlayDialog = jobj.getBoolean("show_play_dialog") && gameUsername != null;
		
		userImage = new WebImage(profileURL);
		this.game = game;
		
		// pwf_status takes precedence over fb_uid: a record carrying both keeps the pwf status and
		// leaves facebookId null.
		if (jobj.has("pwf_status")) {
			String pwfStatus = jobj.getString("pwf_status");
			if (pwfStatus.equals("requestable")) status = PlayFriendsUserStatus.REQUESTABLE;
			else if (pwfStatus.equals("requested")) status = PlayFriendsUserStatus.REQUESTED;
			else if (pwfStatus.equals("acceptable")) status = PlayFriendsUserStatus.ACCEPTABLE;
			else if (pwfStatus.equals("playable")) status = PlayFriendsUserStatus.PLAYABLE; 
		} else {
			if (jobj.has("fb_uid")) {
				facebookId = jobj.getString("fb_uid");
				status = PlayFriendsUserStatus.FACEBOOK;
			} else {
				status = PlayFriendsUserStatus.INVITABLE;
			}
		}
 
		// Any value other than "online", including a missing key that defaults to "offline", maps
		// to OFFLINE.
		onlineStatus = jobj.optString("online_status", "offline").equals("online") ? PlayFriendsOnlineStatus.ONLINE : PlayFriendsOnlineStatus.OFFLINE;
		// Built even when gameUsername is null, in which case the text reads " null"; render only
		// shows this line when gameUsername is non-null.
		gameUsernameLine = HeyzapTextView.makeHtmlText("<font color='#518DC2'> " + gameUsername + "</font>");
	}
	
	private void fireEvent(String event) {
		fireEvent(event, null);
	}
	
	/**
	 * Adds game-username and is-addable to every event, and adds user-type only when the switch
	 * maps the status to a name. The caller's map, if given, is changed in place. Because handlers
	 * call this before setStatus, a request click reports user-type "requestable", not
	 * "requested".
	 */
	private void fireEvent(String event, HashMap<String, String> properties) {
		if(properties == null){
			properties = new HashMap<String, String>();
		}
		
		String userType = null;
		
		switch(status){
			case REQUESTABLE:
				userType = "requestable";
				break;
			case REQUESTED:
				userType = "requested";
				break;
			case ACCEPTABLE:
				userType = "acceptable";
				break;
			case PLAYABLE:
				userType = "playable";
				break;
			case INVITABLE:
				userType = "heyzap-invitable";
				break;
			// INVITED is split by whether the row came from a Facebook record, since both invite
			// paths end in this state.
			case INVITED:
				if(facebookId != null){
					userType = "facebbok-invited";
				} else {
					userType = "heyzap-invited";
				}
				break;
			case FACEBOOK:
				userType = "facebook-invitable";
				break;
			case REJECTED:
				userType = "rejected";
			default:
				break;
		}
		
		if(gameUsername != null){
			properties.put("game-username", "true");
		} else {
			properties.put("game-username", "false");
		}
		
		if(game.isAddable()){
			properties.put("is-addable", "true");
		} else {
			properties.put("is-addable", "false");
		}
		
		if(userType != null){
			properties.put("user-type", userType);
		}
		
		Analytics.event(event, properties);
	}
	
	public enum PlayFriendsOnlineStatus {
		OFFLINE, ONLINE
	}
	
	public enum PlayFriendsUserStatus {
		REQUESTABLE, REQUESTED, ACCEPTABLE, PLAYABLE, INVITABLE, INVITED, FACEBOOK, REJECTED
	}
	
	/**
	 * Passes the standard layout id to the layout-only constructor, so jobj is not parsed here.
	 */
	public PlayFriendsUserFeedlette(JSONObject jobj) throws JSONException {
		this(jobj, R.layout.play_friends_user_feedlette);
	}
	
	@Override
	public View render(View convertView, Context context, FeedView webFeedView) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater(context).inflate(layout, null);
			holder = new ViewHolder();
			holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.wrapper);
			holder.userThumbnail = (SmartImageView) convertView.findViewById(R.id.user_thumbnail);
			holder.gameThumbnail = (SmartImageView) convertView.findViewById(R.id.game_thumbnail);
			holder.username = (HeyzapTextView) convertView.findViewById(R.id.username);
			holder.onlineIcon = (SmartImageView) convertView.findViewById(R.id.online_icon);
			holder.gameUsername = (HeyzapTextView) convertView.findViewById(R.id.game_username);
			holder.rejectButtonWrapper = (FrameLayout) convertView.findViewById(R.id.reject_wrapper);
			holder.rejectButton = (LinearLayout) convertView.findViewById(R.id.reject);
			holder.actionButtonWrapper = (FrameLayout) convertView.findViewById(R.id.action_wrapper);
			holder.actionButton = (LinearLayout) convertView.findViewById(R.id.action);
			holder.actionButtonLabel = (TextView) holder.actionButton.findViewById(R.id.label);
			holder.actionButtonIcon = (ImageView) holder.actionButton.findViewById(R.id.icon);
			holder.container = (ViewGroup) convertView.findViewById(R.id.container);
			
			// Enlarges the touch area of the action and reject buttons: a touch on the wrapper
			// within 1000 px of the button's hit rect on any side goes to the button.
			Rect rect = new Rect();
			holder.actionButton.getHitRect(rect);
			rect.top -= 1000;
			rect.bottom += 1000;
			rect.left -= 1000;
			rect.right += 1000;
			holder.actionButtonWrapper.setTouchDelegate(new TouchDelegate(rect, holder.actionButton));
			
			rect = new Rect();
			holder.rejectButton.getHitRect(rect);
			rect.top -= 1000;
			rect.bottom += 1000;
			rect.left -= 1000;
			rect.right += 1000;
			holder.rejectButtonWrapper.setTouchDelegate(new TouchDelegate(rect, holder.rejectButton));
			
			// The holder stored here is what later renders read back when this view is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Must be set before setStatus, which only touches the views when the holder still points
		// at this feedlette.
		holder.feedlette = this;
		holder.userThumbnail.setImage(userImage, (Integer) R.drawable.icon_default_people);
		holder.gameThumbnail.setImage(game.getLargeStreamIcon(), (Integer) R.drawable.default_games_icon);
		holder.username.setText(displayName);
		holder.username.setMaxLines(1);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
		if (gameUsername != null) {
			holder.gameUsername.setText(gameUsernameLine);
			holder.gameUsername.setMaxLines(1);
			holder.gameUsername.setVisibility(View.VISIBLE);
		} else {
			holder.gameUsername.setVisibility(View.GONE);
			holder.username.setVisibility(View.VISIBLE);
		}
		holder.username.setLayoutParams(params);

		
		setStatus(status, holder);
		setOnlineStatus(onlineStatus, holder);

		// A pending incoming request gets a highlighted background; onAccept resets it to the
		// normal tile once accepted.
		if (status == PlayFriendsUserStatus.ACCEPTABLE) {
		    holder.container.setBackgroundColor(0xFFFFF6E0);
		} else {
		    holder.container.setBackgroundResource(R.drawable.grouped_stream_bg);
		}
		
		// Facebook-only contacts have no username, so their row gets no profile click and a
		// different background.
		if (status != PlayFriendsUserStatus.FACEBOOK) {
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), UserProfile.class);
					i.putExtra("username", username);
					getContext().startActivity(i);
				}
			});
		} else {
			holder.container.setBackgroundResource(R.drawable.bg_tile_stream);
			holder.container.setOnClickListener(null);
			convertView.setClickable(true);
		}
		
		//automatically open the play dialog once
		if (showPlayDialog) {
			// Cleared before onPlay so a later render of the same item does not open the dialog
			// again.
			showPlayDialog = false;
			onPlay(convertView);
		}
		
		return convertView;
	}
	
	/**
	 * Hides the online icon first so a recycled row left showing it from another user is reset,
	 * then shows it only for ONLINE and records the value.
	 */
	protected void setOnlineStatus(PlayFriendsOnlineStatus status, ViewHolder holder) {
		holder.onlineIcon.setVisibility(View.GONE);
		
		switch (status) {
			case ONLINE :
				holder.onlineIcon.setVisibility(View.VISIBLE);
				break;
			case OFFLINE :
				break;
		}
		
		onlineStatus = status;
	}
	
	
	/**
	 * Always records the new status, but changes the views only if the holder is still bound to
	 * this item. A recycled row can show another user by the time an async callback, such as the
	 * Facebook dialog result, calls back. REJECTED has no case, so the row is hidden at the end
	 * instead.
	 */
	protected void setStatus(PlayFriendsUserStatus status, final ViewHolder holder) {	
		this.status = status;
		
		if (holder.feedlette == PlayFriendsUserFeedlette.this) {
			holder.actionButton.setVisibility(View.VISIBLE);
			// The reject listener is set for every state, but the reject wrapper is only visible
			// for ACCEPTABLE and PLAYABLE.
			holder.rejectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onReject(holder);
				}
			});
			
			switch (status) {
				case REQUESTABLE :
					holder.gameThumbnail.setVisibility(View.VISIBLE);
					holder.actionButtonIcon.setVisibility(View.GONE);
					holder.actionButtonLabel.setText("Request");
					holder.actionButtonLabel.setTextColor(0xFF548EC0);
					holder.rejectButtonWrapper.setVisibility(View.GONE);
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, 0, 0);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onRequest(holder);
						}
					});
					holder.actionButton.setEnabled(true);
					break;
				case REQUESTED :
					holder.gameThumbnail.setVisibility(View.VISIBLE);
					holder.actionButtonIcon.setVisibility(View.VISIBLE);
					holder.actionButtonLabel.setText("Requested");
					holder.actionButtonLabel.setTextColor(0xFFC0C0C0);
					holder.rejectButtonWrapper.setVisibility(View.GONE);
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, 0, 0);
					holder.actionButton.setOnClickListener(null);
					holder.actionButton.setEnabled(false);
					break;
				case ACCEPTABLE :
					holder.gameThumbnail.setVisibility(View.VISIBLE);
					holder.actionButtonIcon.setVisibility(View.GONE);
					holder.actionButtonLabel.setText("Accept");
					holder.actionButtonLabel.setTextColor(0xFF548EC0);
					holder.rejectButtonWrapper.setVisibility(View.VISIBLE);
					// States that show the reject button get scaled padding on both sides of the
					// action wrapper; the others pad only the left.
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, Utils.getScaledSize(4), 0);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onAccept(holder);
						}
					});
					holder.actionButton.setEnabled(true);
					break;
				case PLAYABLE :
					holder.gameThumbnail.setVisibility(View.VISIBLE);
					holder.actionButtonIcon.setVisibility(View.GONE);
					holder.actionButtonLabel.setText("Play");
					holder.actionButtonLabel.setTextColor(0xFF548EC0);
					holder.rejectButtonWrapper.setVisibility(View.VISIBLE);
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, Utils.getScaledSize(4), 0);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onPlay(v);
						}
					});
					holder.actionButton.setEnabled(true);
					break;
				case INVITABLE:
				case FACEBOOK :
					holder.gameThumbnail.setVisibility(View.GONE);
					holder.actionButtonIcon.setVisibility(View.GONE);
					holder.actionButtonLabel.setText("Invite");
					holder.actionButtonLabel.setTextColor(0xFF548EC0);
					holder.rejectButtonWrapper.setVisibility(View.GONE);
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, 0, 0);
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onInvite(holder);
						}
					});
					holder.actionButton.setEnabled(true);
					break;
				case INVITED :
					holder.gameThumbnail.setVisibility(View.GONE);
					holder.actionButtonIcon.setVisibility(View.VISIBLE);
					holder.actionButtonLabel.setText("Invited");
					holder.actionButtonLabel.setTextColor(0xFFC0C0C0);
					holder.rejectButtonWrapper.setVisibility(View.GONE);
					holder.actionButton.setOnClickListener(null);
					holder.actionButton.setEnabled(false);
					holder.actionButtonWrapper.setPadding(Utils.getScaledSize(4), 0, 0, 0);
					break;
			}
			
			if (fireAction) {
				holder.actionButton.performClick();
				fireAction = false;
			}

			// Hides the whole row once rejected; any other state makes it visible again, which
			// matters when a recycled row was hidden.
			holder.container.setVisibility(status != PlayFriendsUserStatus.REJECTED ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Caches a row's child views and records in feedlette which item the row currently shows.
	 */
	static class ViewHolder {
		RelativeLayout wrapper;
		SmartImageView userThumbnail;
		SmartImageView gameThumbnail;
		HeyzapTextView username;
		HeyzapTextView gameUsername;
		SmartImageView onlineIcon;
		LinearLayout actionButton;
		LinearLayout rejectButton;
		ImageView actionButtonIcon;
		TextView actionButtonLabel;
		FrameLayout actionButtonWrapper;
		FrameLayout rejectButtonWrapper;
		ViewGroup container;
		PlayFriendsUserFeedlette feedlette;
	}


	/**
	 * A game identity is needed before requesting. The parent selector's flag, when it is present,
	 * replaces the game's own. Without an identity the selector's overlay gets the task to run
	 * later. With no identity and no selector, nothing happens.
	 */
	public void onRequest(final ViewHolder holder) {
		boolean hasIdentity = game.hasGameIdentity();
		Activity parent = ((HeyzapActivity) getContext()).getParent(); 
		if(parent instanceof PlayFriendsNetworkSelector) hasIdentity = ((PlayFriendsNetworkSelector)parent).getHasGameIdentity();
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The event fires while status is still REQUESTABLE; the row then changes to
				// Requested before the server call is sent.
				fireEvent("play-friends-action-request");
	 			setStatus(PlayFriendsUserStatus.REQUESTED, holder);
	 			addFriend();
			}
		};
		
		if(hasIdentity) {
			task.run();
		} else if(parent instanceof PlayFriendsNetworkSelector) {
			((PlayFriendsNetworkSelector)parent).showOverlay(true, task);
			fireEvent("play-friends-request-without-identity");
	    }
	}
	
	/**
	 * Same identity gate as onRequest. Accepting moves the row straight to PLAYABLE and sends the
	 * same add-friend call that a request sends.
	 */
	public void onAccept(final ViewHolder holder) {
		boolean hasIdentity = game.hasGameIdentity();
		Activity parent = ((HeyzapActivity) getContext()).getParent(); 
		if(parent instanceof PlayFriendsNetworkSelector) hasIdentity = ((PlayFriendsNetworkSelector)parent).getHasGameIdentity();
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				fireEvent("play-friends-action-accept");
	 			setStatus(PlayFriendsUserStatus.PLAYABLE, holder);
	 			// Undoes the highlight colour that render gives ACCEPTABLE rows.
	 			holder.container.setBackgroundResource(R.drawable.grouped_stream_bg);
	 			addFriend();
			}
		};
		
		if(hasIdentity) {
			task.run();
		} else if(parent instanceof PlayFriendsNetworkSelector) {
			((PlayFriendsNetworkSelector)parent).showOverlay(true, task);
			fireEvent("play-friends-accept-without-identity");
	    }
	}
	
	/**
	 * Logs the event with the old status, hides the row at once, then asks the server to remove
	 * the friendship. The response is not used, so a failed call leaves the row hidden.
	 */
	public void onReject(final ViewHolder holder) {
		fireEvent("play-friends-action-reject");
 		setStatus(PlayFriendsUserStatus.REJECTED, holder);
 		HeyzapRequestParams requestParams = new HeyzapRequestParams();
 		requestParams.put("game_context_package", game.getPackageName());
 		requestParams.put("other_user", username);
 		HeyzapRestClient.get(getContext(), "/in_game_api/pwf/remove_friend", requestParams, new HeyzapResponseHandler() {
 			@Override
 			public void onSuccess(JSONObject jobj) {
 				
 			}
 		});
	}
	
	/**
	 * Uses the clicked view's context to show the dialog. render also calls this with the row
	 * itself when showPlayDialog is set.
	 */
	public void onPlay(View v) {
		new PlayFriendsDialog(v.getContext(), username, displayName, gameUsername, userImage, game).show();
		fireEvent("play-friends-action-play");
	}
	
	/**
	 * Only FACEBOOK and INVITABLE do anything here. Other states leave the row as it is.
	 */
	public void onInvite(final ViewHolder holder) {
		if (status == PlayFriendsUserStatus.FACEBOOK) { // Send Facebook game request
			// The Facebook client is given the current user's token before the apprequests dialog
			// opens. The data payload names this game's package, and the request goes to this
			// contact's fb_uid.
			Facebook fb = FacebookLogin.getFacebook();
			fb.setAccessToken(CurrentUser.get().getFacebookAccessToken());
			JSONObject data = new JSONObject();
			// A put failure is only printed, so the dialog still opens with whatever data was
			// added before it.
			try {
				data.put("request_type", "android_game_invite");
				data.put("android_package", game.getPackageName());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Bundle params = new Bundle();
			params.putString("message", String.format("Check out %s on Heyzap!", game.getName()));
			params.putString("to", facebookId);
			params.putString("data", data.toString());

			final HashMap<String, String> statParams = new HashMap<String, String>();
			statParams.put("from", "facebook-request");
			
			fb.dialog(context, "apprequests", params, new Facebook.DialogListener() {
				@Override
				public void onFacebookError(FacebookError e) {
					fireEvent("play-friends-invite-api-failed", statParams);
					Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onError(DialogError e) {
					fireEvent("play-friends-invite-api-failed", statParams);
					Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onComplete(Bundle values) {
					// A result that has a "request" key counts as sent. Any other result is logged
					// as a cancel from the dialog's button, unlike onCancel, which reports the
					// close button.
					if (values.containsKey("request")) {
						setStatus(PlayFriendsUserStatus.INVITED, holder);
					} else {
						HashMap<String, String> p = new HashMap<String, String>();
						p.put("from", "cancel-button");

						fireEvent("play-friends-invite-facebook-request-cancelled", p);
					}
				}
				
				@Override
				public void onCancel() {
					HashMap<String, String> p = new HashMap<String, String>();
					p.put("from", "x-button");
					
					fireEvent("play-friends-invite-facebook-request-cancelled", p);
				}
			});
		} else if (status == PlayFriendsUserStatus.INVITABLE) {
			// Heyzap users are invited by a share_game post with an empty message.
			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("game_context_package", game.getPackageName());
			params.put("user", username);
			params.put("message", "");
			HeyzapRestClient.post(getContext(), "share_game", params, new HeyzapResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					
				}
				
				@Override
				public void onFailure(Throwable t) {
					
				}
			});
			
			// Set straight away without waiting for the response, so the row shows Invited even if
			// the post fails.
			setStatus(PlayFriendsUserStatus.INVITED, holder);
		}
	}
	
	/**
	 * Adds this user as a friend for the current game and ignores the response.
	 */
	public void addFriend() {
		addFriend(getContext(), game.getPackageName(), username, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject jobj) {

			}
		});
	}
	
	/**
	 * Sends a GET to the add-friend endpoint with the game package as context and the other user's
	 * username. The caller's handler receives the result.
	 */
	public static void addFriend(Context context, String gamePackageName, String otherUsername, HeyzapResponseHandler responseHandler) {
		HeyzapRequestParams requestParams = new HeyzapRequestParams();
		requestParams.put("game_context_package", gamePackageName);
		requestParams.put("other_user", otherUsername);
		HeyzapRestClient.get(context, "/in_game_api/pwf/add_friend", requestParams, responseHandler);
	}
}
