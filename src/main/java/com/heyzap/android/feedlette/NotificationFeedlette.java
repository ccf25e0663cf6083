/*
 * Turns one notification JSON object into a feed row. The constructor reads the time, the first
 * sender user, the game, score and level data, the read state and the type. It then picks the
 * message text and, for the add_me, follow and score_beaten types, a button label and click
 * listener; later rules overwrite the label or listener set by earlier ones. render inflates or
 * reuses the row view through a ViewHolder and fills it from those fields, so the constructor must
 * have run. Tapping the row builds a Notification from the same JSON to start its action, then
 * marks the row read by repainting the shared holder's background and setting seen.
 */
package com.heyzap.android.feedlette;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.dialog.UpdateVersionDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.Notification;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapButton;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class NotificationFeedlette extends Feedlette {
	/**
	 * Read flag taken from status_seen; false paints the unread background in render, and tapping
	 * the row sets it true.
	 */
	private Boolean seen = false;
	private User user = null;
	private Game game = null;
	private JSONObject jobj = null;
	private String message;
	private Time when;
	private String type = null;
	private FeedView feedView;
	private String actionButtonText = null;
	private String timeAgoText = null;
	private String gameIdentity = null;
	private String levelName = null;
	private String yourScore = null;
	private String scoreThatBeatYou = null;
	private View.OnClickListener actionButtonListener = null;
	/**
	 * Holder of the view most recently rendered for this feedlette; the row click handler repaints
	 * its mainBkg directly.
	 */
	private ViewHolder holder;
	/**
	 * Starts empty rather than null, so the equals check against "open" is simply false when
	 * add_me_state is absent.
	 */
	private String addMeState = "";
	protected String icon;
	protected boolean streamDetailsType;
	protected String notificationType;

	public NotificationFeedlette(JSONObject jsonObj) throws JSONException {
		super(R.layout.notification_feedlette);
		this.jobj = jsonObj;
		when = new Time();
		// The server time is in seconds; multiplying by 1000L does the math in long, so a value
		// such as 90 becomes 90000 ms and large second counts cannot overflow int.
		when.set(jobj.getInt("time") * 1000L);

		if (jobj.has("time_ago")) {
			timeAgoText = jobj.getString("time_ago");
		} else {
			// Without a server-supplied phrase, the relative span is computed locally against the
			// current time.
			timeAgoText = (String) DateUtils.getRelativeTimeSpanString(when.toMillis(false));
		}

		if (jobj.has("add_me_state")) {
			addMeState = jobj.getString("add_me_state");
		}

		JSONObject data = null;
		if (jobj.has("data")) {
			data = jobj.getJSONObject("data");
			if (data.has("users")) {
				JSONArray jsonUsers = data.getJSONArray("users");
				if (jsonUsers.length() > 0) {
					// Only the first user in the array is kept; it drives the avatar and the
					// add_me and follow buttons.
					user = User.createOrUpdate((JSONObject) jsonUsers.get(0));
				}
			}
			if (data.has("game")) {
				JSONObject jsonGame = data.getJSONObject("game");
				game = Game.createOrUpdate(jsonGame);
			}
			if (data.has("game_identity")) {
				gameIdentity = data.getString("game_identity");
			}
			if (data.has("level_name")) {
				levelName = data.getString("level_name");
			}
			if (data.has("score")) {
				scoreThatBeatYou = data.getString("score");
			}
			if (data.has("your_score")) {
				yourScore = data.getString("your_score");
			}		
		}

		if (jobj.has("status_seen")) {
			seen = jobj.getBoolean("status_seen");
		}
		if (jobj.has("type")) {
			type = jobj.getString("type");
		}

		// Game-of-the-day notifications get a fixed label unless the data is marked
		// is_custom_notification, in which case the server message is used.
		if (type.equals("game_of_the_day") && data != null && !data.has("is_custom_notification")) {
			message = "Free Game of the Day:";
		} else {
			message = jobj.getString("message");
		}

		// An open add_me request from a known user gets an Accept button; the listener attached
		// depends on whether the game has a user identity.
		if (type.equals("add_me") && user != null && addMeState.equals("open")) {
			actionButtonText = "Accept";
			final String otherUsername = user.getUsername();
			if (this.game.getHasUserIdentity()) {
				actionButtonListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hiding the button and clearing actionButtonText keeps the button hidden
						// when this row is rendered again.
						v.setVisibility(View.GONE);
						actionButtonText = null;
						PlayFriendsUserFeedlette.addFriend(v.getContext(), game.getPackageName(), otherUsername, new HeyzapResponseHandler() {
							@Override
							public void onSuccess(JSONObject jobj) {}
						});
						HashMap<String,String> properties = new HashMap<String,String>();
						properties.put("game-username","true");
						properties.put("is-addable","true");
						Analytics.event("play-friends-action-accept",properties);
					}
				};
			} else {
				// Without a game identity, the user is sent to the network selector for this game,
				// with the requester passed as stream_owner.
				actionButtonListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionButtonText = null;
						Intent i = new Intent(v.getContext(), PlayFriendsNetworkSelector.class);
						i.setData( Uri.parse(game.getUri()));
						i.putExtra("stream_owner", user.getUsername());
						context.startActivity(i);
						v.setVisibility(View.GONE);
						HashMap<String,String> properties = new HashMap<String,String>();
						properties.put("game-username","false");
						properties.put("is-addable","true");
						Analytics.event("play-friends-request-without-identity",properties);

					}
				};
			}
		}

		// A server-provided action_text replaces any label chosen above but keeps whatever
		// listener was already set.
		if (jobj.has("action_text")) {
			actionButtonText = jobj.getString("action_text");
		}

		// Follow is offered only for a follow notification from a single sender whom the current
		// user does not yet follow; a total_users of 2 or more leaves the earlier button as it
		// was.
		if (type.equals("follow") && user != null && !user.isFollowing() && jobj.getInt("total_users") <= 1) {
			actionButtonText = "Follow";
			actionButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					actionButtonText = null;
					HeyzapResponseHandler handler = new HeyzapResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
						}
					};
					user.follow(v.getContext(), "notification_feedlette");
				}
			};
		}

		// The label is fixed here from the install state, but the listener rechecks isInstalled at
		// click time, so a game installed later launches even while the row still says Install.
		if ( type.equals("score_beaten")) {
			if (this.game.isInstalled()) {
				actionButtonText = "Launch";
			} else {
				actionButtonText = "Install";
			} 
			actionButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (game.isInstalled()) {
						game.launch(v.getContext());						
					} else {
						game.launchMarketPage(v.getContext());
					}
				}
			};
		}


		// Taps on the row body go to NotificationClickedHandler, separate from the action button's
		// listener.
		this.onClickListener = new NotificationClickedHandler();
	}

	public String getStreamIcon() {
		return this.icon;
	}

	@Override
	public View render(View feedView, Context context, FeedView parent) {
		this.feedView = parent;
		// A null view means a fresh inflate, which stores the holder as the view tag; a recycled
		// view gets its holder back from that tag.
		if (feedView == null) {
			feedView = getInflater(context).inflate(layout, null);
			holder = new ViewHolder();

			holder.main = feedView.findViewById(R.id.main);
			((BitmapDrawable) feedView.getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			holder.messageField = (HeyzapTextView) feedView.findViewById(R.id.message);
			holder.timeField = (HeyzapTextView) feedView.findViewById(R.id.time_ago);
			holder.mainImage = (SmartImageView) feedView.findViewById(R.id.main_image);
			holder.auxBlockLayout = (LinearLayout) feedView.findViewById(R.id.aux_object_block);
			holder.actionButton = (HeyzapButton) feedView.findViewById(R.id.action_button);
			holder.auxBlockImage = (SmartImageView) feedView.findViewById(R.id.aux_block_image);
			holder.auxBlockSubTextView = (HeyzapTextView) feedView.findViewById(R.id.aux_block_sub_text);
			holder.auxBlockTextView = (HeyzapTextView) feedView.findViewById(R.id.aux_block_text);
			holder.mainBkg = feedView.findViewById(R.id.top_bkg);
			feedView.setTag(holder);
		} else {
			holder = (ViewHolder) feedView.getTag();
		}

		holder.main.setOnClickListener(this.onClickListener);
		holder.messageField.setText(Html.fromHtml(this.message));
		holder.timeField.setText(timeAgoText.toUpperCase());

		// Image priority is the bundled icon for game_of_the_day, then the sender's icon, then the
		// game's icon, then the bundled icon; cancelCurrentTask stops a load still pending from a
		// recycled row before the static icon is set.
		if (holder.mainImage != null) {
			if ( this.type.equals("game_of_the_day") ) {
				holder.mainImage.cancelCurrentTask();
				holder.mainImage.setImageResource(R.drawable.icon);
			} else if (this.user != null) {
				holder.mainImage.setImageUrl(this.user.getIconUrl());
			} else if (this.game != null) {
				holder.mainImage.setImageUrl(this.game.getIconUrl());
			} else {
				holder.mainImage.cancelCurrentTask();
				holder.mainImage.setImageResource(R.drawable.icon);
			}
		}

		// Every aux view is set again on each render because the view may be recycled from another
		// row.
		if (this.game != null) {
			holder.auxBlockLayout.setVisibility(View.VISIBLE);

			if (holder.auxBlockImage != null) {
				holder.auxBlockImage.setImageUrl(this.game.getIconUrl());
			}
			holder.auxBlockTextView.setText(this.game.getName());
			if (this.gameIdentity != null) {
				holder.auxBlockSubTextView.setHtmlText("<font color='#7f7f7f'>Add me: </font><font color='#3c7fb9'>"+gameIdentity+"</font>", false);
			} else {
				// Example: 1234 players and 1 friend give "1,234 players" followed by "       1
				// friend", since %,8d pads the friend count to eight characters; a count of 0 or 1
				// players stays singular.
				int totalPlayers = this.game.getTotalPlayers();
				int totalFriends = this.game.getTotalFriendsPlaying();
				String formattedString = String.format("%,d player", totalPlayers);
				if (totalPlayers > 1) {
					formattedString += "s";
				}
				if (totalFriends > 0) {
					formattedString += String.format("%,8d friend", totalFriends);
					if (totalFriends > 1) {
						formattedString += "s";
					}
				}
				holder.auxBlockSubTextView.setText(formattedString);			
			}
			// A level name replaces the game name, and when both scores exist the subtext shows
			// the score that beat you above your own, replacing the identity or player-count text.
			if (this.levelName != null) {
				holder.auxBlockTextView.setText(levelName);
				if (this.scoreThatBeatYou != null && this.yourScore != null) {
					holder.auxBlockSubTextView.setHtmlText("<b><font color='#55a406'>"+scoreThatBeatYou + "</font></b><br />You: <b><font color='#55a406'>"+ yourScore + "</font></b>", false);
				}
			} 

		} else {
			holder.auxBlockLayout.setVisibility(View.GONE);
		}

		// The button is hidden whenever no label is set, which includes after an Accept or Follow
		// click has cleared it.
		if(actionButtonText != null) {
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setText(actionButtonText);
			holder.actionButton.setOnClickListener(actionButtonListener);
		} else {
			holder.actionButton.setVisibility(View.GONE);
		}

		if(!seen) {
			holder.mainBkg.setBackgroundColor(this.getContext().getResources().getColor(R.color.UnreadBackground));
		} else {
			holder.mainBkg.setBackgroundColor(this.getContext().getResources().getColor(R.color.ReadBackground));
		}

		return feedView;
	}

	/**
	 * Starts the notification's own action from its raw JSON, shows the update dialog when no
	 * activity can handle it, and marks the row read whatever the outcome.
	 */
	private class NotificationClickedHandler implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {
				try {
					Notification notification = new Notification(NotificationFeedlette.this.jobj);
					notification.startAction(view.getContext());
				} catch (ActivityNotFoundException e) {
					// An ActivityNotFoundException leads to the feature-type update dialog instead
					// of propagating.
					UpdateVersionDialog dialog = new UpdateVersionDialog(context, UpdateVersionDialog.TYPE_FEATURE);
					dialog.show();
				}
			} catch (Exception exception) {
				// Any other failure is only logged, so the row is still marked read below.
				exception.printStackTrace();
			}

			// Repaints at once instead of waiting for the next render, using the holder from this
			// feedlette's last render.
			NotificationFeedlette.this.holder.mainBkg.setBackgroundColor(NotificationFeedlette.this.getContext().getResources().getColor(R.color.ReadBackground));
			seen = true;

			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!NotificationFeedlette.this.seen && NotificationFeedlette.this.holder != null) {
						View mainBkg = NotificationFeedlette.this.holder.mainBkg;
					}
				}
			}, 300);
		}

	}

	/**
	 * Caches the child view lookups so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		View main;
		SmartImageView mainImage;
		View mainBkg;
		HeyzapTextView messageField;
		HeyzapTextView timeField;
		LinearLayout auxBlockLayout;
		HeyzapButton actionButton;
		SmartImageView auxBlockImage;
		HeyzapTextView auxBlockSubTextView;
		HeyzapTextView auxBlockTextView;
	}
}
