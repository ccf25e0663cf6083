/*
 * Base for user-profile screens: it lets the viewer post a public message on the shown user's
 * wall, and it forwards follow, report and navigation actions to the header view. Subclasses must
 * assign header, profilePostField and user before those paths run, because every method reads
 * these fields directly. A successful post calls onRefresh, clears the field and moves focus to
 * the header.
 */
package com.heyzap.android.activity;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.UserDetailsHeader;

import org.json.heyzap.JSONObject;

public class UserDetailsParent extends HeyzapActivity {

	protected UserDetailsHeader header;
	
	
	public HeyzapEditText profilePostField;
	
	
	protected User user;
	
	
	/**
	 * Starts the field hidden and sets it up as a multi-line sender with a Post button. The submit
	 * handler calls doWallPost, which reads the profilePostField member rather than this
	 * parameter, so callers should pass that same field.
	 */
	public void setupProfilePostField(HeyzapEditText profilePostField) {
		profilePostField.setVisibility(View.GONE);
		profilePostField.setMultiLine();
		profilePostField.setHint("Post public profile message");
		profilePostField.setImeOptions(EditorInfo.IME_ACTION_SEND);
		profilePostField.showSubmitButton("Post");
		profilePostField.capitalizeSentences();
		profilePostField.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
			@Override
			public void onSubmit(android.widget.TextView v) {
				doWallPost(null);
			}
		});
	}	
	
	
	/**
	 * Posts the field's text to the wall of user. Empty text only shows a toast and sends nothing.
	 * The View argument is never read, which is why the submit handler can pass null.
	 */
	public void doWallPost(View v) {
		String postText = profilePostField.getText().toString();
		if (postText.length() == 0) {
			Toast.makeText(UserDetailsParent.this, "You forgot to fill in a message", Toast.LENGTH_LONG).show();
		} else {
			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("for_username", user.getUsername());
			params.put("message", postText);
			// setLoadingText ties a "Posting..." indicator to this request; on failure only a
			// toast is shown and the typed text is left in place for a retry.
			HeyzapRestClient.post(UserDetailsParent.this, "wall_post", params, new HeyzapResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					// Refreshes first so the new post appears, then clears the text and moves
					// focus to the header so the field no longer holds it.
					onRefresh();
					profilePostField.setText("");
					header.requestFocus();
					Analytics.event("profile-post-success");
				}
				
				@Override
				public void onFailure(Throwable error) {
					Toast.makeText(UserDetailsParent.this, "Could not add post", Toast.LENGTH_LONG).show();
				}
			}.setLoadingText(UserDetailsParent.this, "Posting..."));
		}
	}
	
	
	// send the actions to the header for actual doing
		@Override
		public void onFollow() {
			// These hooks have no clicked view to hand over, so null is passed. The layout-click
			// methods below pass their view through instead.
			header.followUser(null);
		}
		
		@Override
		public void onUnfollow() {
			header.unfollowUser(null);
		}
		
		@Override
		public void onReportUser() {
			header.onReportUser();
		}
		
		@Override
		public void onRemoveFollower() {
			header.onRemoveFollower();
		}

	
		// sub-classed views can also call here
		
		public void sendMessage(View v) {
			header.sendMessage(v);
		}
		
		public void showBadges(View v) {
			header.showBadges(v);
		}
		
		public void showCheckinHistory(View v) {
			header.showCheckinHistory(v);
		}
		
		public void showFollowers(View v) {
			header.showFollowers(v);
		}
		
		public void showFollowing(View v) {
			header.showFollowing(v);
		}
		
		public void showTipsHistory(View v) {
			header.showTipsHistory(v);
		}
		
		public void showGamesHistory(View v) {
			header.showGamesHistory(v);
		}
		
		public void showBossGames(View v) {
			header.showBossGames(v);
		}
		
		/**
		 * Unlike onFollow, this passes the clicked view to the header.
		 */
		public void followUser(View v) {
			header.followUser(v);
		}
		
		public void showInbox(View v) {
			header.showInbox(v);
		}
		
		public void showNotifications(View v) {
			header.showNotifications(v);
		}
	}
