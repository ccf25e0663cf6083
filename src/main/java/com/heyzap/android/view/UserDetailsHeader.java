/*
 * Shows a user's profile header: photo, name, badge, check-in, follower and following counts, plus
 * follow, message and privacy widgets. setUser stores the user and redraws everything through
 * updateScreen, and every other method then reads that shared user field, so setUser must come
 * first. The remaining public methods are click handlers that open other activities, post follower
 * or image changes to the REST client, or refresh the follow widgets after a follow call ends.
 * Choosing a new profile photo works in two steps: userChooseProfileImage starts a gallery pick,
 * and the hosting activity must forward its result to onActivityResult here.
 */
package com.heyzap.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.activity.Badges;
import com.heyzap.android.activity.BasicFeed;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.Messages;
import com.heyzap.android.activity.NotificationCenter;
import com.heyzap.android.activity.UserDetailsImage;
import com.heyzap.android.activity.UserFeed;
import com.heyzap.android.activity.UserGames;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.GameFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.image.WebImage;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.ImageUtils;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.StringUtils;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class UserDetailsHeader extends FrameLayout {
	private User user;
	/**
	 * Marks the header as the signed-in user's own tab even when usernames are not compared; set
	 * it before setUser, because setUser renders at once and reads it through isYou.
	 */
	private boolean isYouTab = false;
	/**
	 * Request code for the gallery pick; onActivityResult only acts on results that carry this
	 * same code.
	 */
	private static final int IMAGE_CHOSEN_RESULT = 2;

	public UserDetailsHeader(Context context) {
		super(context);

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the header layout as the single child, so every findViewById below searches
		// that inflated tree.
		addView(vi.inflate(R.layout.user_details_header, null));
	}

	/**
	 * Redraws the whole header from the new user; a null user makes updateScreen fail on its first
	 * dereference.
	 */
	public void setUser(User user){
		this.user = user;
		updateScreen();
	}

	public void isYouTab(boolean youTab) {
		isYouTab = youTab;
	}

	/**
	 * True when the tab flag is set or the stored user's username matches the signed-in user's, so
	 * the flag alone is enough to treat any profile as one's own.
	 */
	public boolean isYou() {
		return isYouTab || CurrentUser.matchesUsername(user.getUsername());
	}

	/**
	 * Rebuilds every widget from the stored user. It is called again on each setUser, so listeners
	 * are set anew each time rather than stacked.
	 */
	protected void updateScreen() {

		updateFollowStatus();

		SmartImageView currentUserIcon = (SmartImageView) findViewById(R.id.current_user_icon);
		currentUserIcon.setImage(
				new WebImage(user.getLargeIconUrl()),
				R.drawable.default_user_photo);

		boolean showUserDetails = true;

		// Details are hidden only when all three hold: a private account that is neither followed
		// nor one's own. For example, a private user already followed still shows details.
		if(user.isPrivate() && !user.isFollowing() && !isYou()){
			showUserDetails = false;
		}

		findViewById(R.id.user_details).setVisibility(showUserDetails ? View.VISIBLE : View.GONE);
		findViewById(R.id.private_account_label).setVisibility(showUserDetails ? View.GONE : View.VISIBLE);

		currentUserIcon
		.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The full-size image viewer opens only when a big picture URL exists and is not
				// empty; otherwise tapping the icon does nothing.
				if(user.getPictureBig() != null && !user.getPictureBig().equals("")) {
					Intent intent = new Intent(getContext(), UserDetailsImage.class);
					intent.putExtra("displayName", user.getDisplayName());
					intent.putExtra("pictureBig",user.getPictureBig());
					intent.putExtra("user",user);

					getContext().startActivity(intent);
				}
			}
		});

		findViewById(R.id.badge_button).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showBadges(v);
			}
		});

		findViewById(R.id.checkins_button).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The check-ins count button opens the games list (showGamesHistory), not
				// showCheckinHistory.
				showGamesHistory(v);
			}
		});

		findViewById(R.id.followers_button).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showFollowers(v);
			}
		});

		findViewById(R.id.following_button).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showFollowing(v);
			}
		});

		((TextView) findViewById(R.id.current_username)).setText(user.getDisplayName());

		// Counts are turned into short display strings by StringUtils.humanizeNumber before being
		// shown.
		String badgesCountStr = StringUtils.humanizeNumber(user.getBadgesCount());
		((TextView) findViewById(R.id.badges_count)).setText(badgesCountStr);

		String checkinsCountStr = StringUtils.humanizeNumber(user.getCheckinsCount());
		((TextView) findViewById(R.id.checkins_count)).setText(checkinsCountStr);

		String followersCountStr = StringUtils.humanizeNumber(user.getFollowersCount());
		((TextView) findViewById(R.id.followers_count)).setText(followersCountStr);

		String followingCountStr = StringUtils.humanizeNumber(user.getFollowingCount());
		((TextView) findViewById(R.id.following_count)).setText(followingCountStr);

		// On one's own profile the icon's click listener is replaced, since a view keeps only one
		// listener, so tapping picks a new photo instead of opening the viewer.
		if (isYou()) {
			findViewById(R.id.current_user_icon).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					userChooseProfileImage();
				}
			});
			findViewById(R.id.notifications_links).setVisibility(View.VISIBLE);
		}
		else {
			// Assumes the context is a HeyzapActivity; on other profiles any action bar buttons
			// are removed.
			ActionBarView actionBar = ((HeyzapActivity)getContext()).getHeyzapActionBar();
			if(actionBar != null)
				actionBar.clearActionButtons();
		}
	}

	public void showInbox(View v) {
		// Unregistered users get no response at all, not even the analytics event.
		if (CurrentUser.isRegistered()) {
			Analytics.event("youtab-inbox-button-click");

			Intent intent = new Intent(this.getContext(), NotificationCenter.class);
			intent.putExtra("destination", "inbox");
			getContext().startActivity(intent);
		}
	}

	public void showNotifications(View v) {
		Analytics.event("youtab-notification-button-click");

		Intent intent = new Intent(this.getContext(), NotificationCenter.class);
		intent.putExtra("destination", "notifications");
		getContext().startActivity(intent);
	}

	public void sendMessage(View v) {
		Analytics.event("userdetails-send-message-button-clicked");

		// The follower check comes first, so a user in neither direction gets the 'follow you'
		// message; the Messages screen opens only when both directions hold.
		if (!user.isFollower()) {
			Toast.makeText(getContext(), "You can only send messages to people who follow you", Toast.LENGTH_LONG).show();
		} else if (!user.isFollowing()) {
			Toast.makeText(getContext(), "You can only send messages to people you follow", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(getContext(), Messages.class);
			intent.putExtra("otherUser", this.user);

			getContext().startActivity(intent);
		}
	}

	public void showBadges(View v) {
		Intent intent = new Intent(getContext(), Badges.class);
		intent.putExtra("user", user);

		getContext().startActivity(intent);
	}

	/**
	 * Builds a web feed of this user's check-in stream and opens it in BasicFeed with the display
	 * name in the title.
	 */
	public void showCheckinHistory(View v) {
		WebFeedViewParams params = new WebFeedViewParams();
		params.endpoint = "get_stream_for_user";
		params.emptyText = "You haven't checked in to any games yet. Start Playing!";
		params.urlParams.put("for_username", user.getUsername());
		params.urlParams.put("stream_type", "checkin");

		Intent intent = new Intent(getContext(), BasicFeed.class);
		intent.putExtra("title", String.format("%s's Check-ins", user.getDisplayName()));
		intent.putExtra("webFeedViewParams", params);

		getContext().startActivity(intent);
	}

	public void showFollowers(View v) {
		String title;

		// Own profile gets a plain title; another user's gets a possessive one.
		if(this.isYou())
			title = "Followers";
		else
			title = user.getDisplayName() + "'s Followers";

		Bundle initialParams = new Bundle();
		initialParams.putString("for_username", user.getUsername());

		Intent intent = new Intent(getContext(), UserFeed.class);
		intent.putExtra("sourceUrl", "get_followers");
		intent.putExtra("streamObjectName", "followers");
		intent.putExtra("title", title);
		intent.putExtra("params", initialParams);

		getContext().startActivity(intent);
	}

	public void showFollowing(View v) {
		String title;

		// Same test as isYou, spelled out in its two parts.
		if(CurrentUser.matchesUsername(user.getUsername()) || this.isYouTab)
			title = "People You Follow";
		else
			title = "People " + user.getDisplayName() + " Follows";

		Bundle initialParams = new Bundle();
		initialParams.putString("for_username", user.getUsername());

		Intent intent = new Intent(getContext(), UserFeed.class);
		intent.putExtra("sourceUrl", "get_following");
		intent.putExtra("streamObjectName", "following");
		intent.putExtra("title", title);
		intent.putExtra("params", initialParams);

		getContext().startActivity(intent);
	}

	public void showTipsHistory(View v) {
		WebFeedViewParams params = new WebFeedViewParams();
		params.endpoint = "get_stream_for_user";

		if(this.isYou())
			params.emptyText = "You haven't created any discussions yet";
		else
			params.emptyText = user.getDisplayName() + " hasn't created any discussions yet";

		params.urlParams.put("for_username", user.getUsername());
		params.urlParams.put("stream_type", "tip");

		Intent intent = new Intent(getContext(), BasicFeed.class);
		intent.putExtra("title", String.format("%s's Discussions", user.getDisplayName()));
		intent.putExtra("webFeedViewParams", params);

		getContext().startActivity(intent);
	}

	public void showGamesHistory(View v) {
		Intent intent = new Intent(getContext(), UserGames.class);
		intent.putExtra("user", user);

		getContext().startActivity(intent);
	}

	/**
	 * The only handler that checks for a null user; without a user it does nothing.
	 */
	public void showBossGames(View v) {
		if(user != null){
			WebFeedViewParams params = new WebFeedViewParams();
			params.feedletteClass = GameFeedlette.class;
			params.endpoint = "get_games";
			params.streamObjectName = "games";
			params.isPaginated = false;
			params.urlParams.put("for_username", user.getUsername());
			params.urlParams.put("stream_type", "mayorships");
			params.emptyText = "You haven't checked in to any games yet. Start Playing!";

			Intent intent = new Intent(getContext(), BasicFeed.class);
			intent.putExtra("title", String.format("%s's turf", user.getDisplayName()));
			intent.putExtra("webFeedViewParams", params);

			// This text replaces the check-in text set on params above and is also passed as its
			// own extra, so both carry the boss wording.
			String emptyText = "You are not the boss of any games.\nCheck-in more to become The Boss of a game!";
			if(!isYou())
				emptyText = user.getDisplayName() + " is not The Boss of any games.";

			intent.putExtra("emptyText", emptyText);

			params.emptyText = emptyText;

			getContext().startActivity(intent);
		}
	}

	public void onReportUser(){
		new ReportDialog(getContext(), user).show();
	}

	/**
	 * Posts the removal, then on success reloads the user from the response's "profile" object and
	 * redraws the header.
	 */
	public void onRemoveFollower() {
		Analytics.event("remove-follower");
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("to_remove_username", user.getUsername());

		HeyzapRestClient.post(getContext(), "remove_follower", params, new HeyzapResponseHandler() {
			public void onSuccess(JSONObject response) {
				Toast.makeText(UserDetailsHeader.this.getContext(), user.getDisplayName() + " is no longer following you.", Toast.LENGTH_SHORT).show();

				try{
					Logger.log("user loaded");
					JSONObject profile = response.getJSONObject("profile");
					// If the profile is missing or malformed, the exception is printed and the old
					// user object is kept, so setUser below still redraws with stale data.
					user = User.createOrUpdate ( profile );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setUser(user);
			}

			@Override
			public void onFailure(Throwable e) {
			}
		}.setLoadingText(getContext(), "Removing..."));

	}

	public void followUser(View v) {
		// When the follow finishes, only the follow widgets are refreshed; counts stay as they
		// were until the next setUser.
		user.follow(getContext(), "user-details", new User.FollowCompleteHandler() {
			public void onFollowComplete() {
				updateFollowStatus();
			}
		} );
	}

	public void unfollowUser(View v) {
		user.unfollow(getContext(), new User.UnfollowCompleteHandler() {
			public void onUnfollowComplete() {
				updateFollowStatus();
			}
		});
	}

	/**
	 * Shows at most these three widgets, chosen from follow state. On one's own username all are
	 * hidden. Otherwise, for example, with a pending request the pending label shows, the follow
	 * button hides, and so the message button shows.
	 */
	private void updateFollowStatus() {
		if(CurrentUser.matchesUsername(user.getUsername())) {
			findViewById(R.id.follow_pending_label).setVisibility(View.GONE);
			findViewById(R.id.follow_button).setVisibility(View.GONE);
			findViewById(R.id.send_message).setVisibility(View.GONE);
		} else {
			boolean followPending = user.isFollowRequested();
			findViewById(R.id.follow_pending_label).setVisibility(followPending ? View.VISIBLE : View.GONE);

			boolean showFollowButton = !followPending && !user.isFollowing() && !isYou();
			findViewById(R.id.follow_button).setVisibility(showFollowButton ? View.VISIBLE : View.GONE);

			// The message button appears whenever the follow button is hidden, except on one's own
			// username; with isYouTab set on another user's profile the follow button hides and
			// the message button shows.
			boolean showMessageButton = !showFollowButton && !CurrentUser.matchesUsername(user.getUsername());
			findViewById(R.id.send_message).setVisibility(showMessageButton ? View.VISIBLE : View.GONE);
		}
	}

	public void userChooseProfileImage() {
		// Starts a gallery image pick; the context must be a HeyzapActivity, and the result goes
		// to that activity rather than to this view.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((HeyzapActivity)getContext()).startActivityForResult(intent, IMAGE_CHOSEN_RESULT);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == IMAGE_CHOSEN_RESULT && resultCode == Activity.RESULT_OK) {
			// The picked image is shown at once as a 100 by 100 thumbnail while the full bitmap is
			// uploaded.
			Bitmap profile_pic = ImageUtils.getFromIntent(getContext(), data);
			Bitmap thumb_nail = ImageUtils.makeThumbnail(profile_pic, 100.0, 100.0);

			SmartImageView icon = ((SmartImageView) findViewById(R.id.current_user_icon));
			icon.setImageDrawable( new BitmapDrawable(thumb_nail) );

			// Marks the current user as having a picture and evicts the cached icon, so later
			// loads fetch the new image instead of the old cached one.
			CurrentUser.get().forceHasProfilePicture();

			if(CurrentUser.isRegistered()){
				WebImage.removeFromCache(CurrentUser.get().getIconUrl());
			}

			// Upload happens only when a bitmap could be read; on success the current user is
			// reset from the server's reply.
			if(profile_pic != null) {
				HeyzapRequestParams params = new HeyzapRequestParams();
				params.put("image_data", ImageUtils.serialize(profile_pic));

				HeyzapRestClient.post(this.getContext(), "upload_image", params, new HeyzapResponseHandler () {
					public void onSuccess(JSONObject response) {
						CurrentUser.setFromJson(response);
					}
				});
			}
		}
	}
}
