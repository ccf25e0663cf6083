/*
 * Shows a private-message conversation with one other user as a feed, with a reply box added as a
 * footer. onCreate builds the reply form and then calls onUserSelected. That method needs
 * otherUser, which parseExtras or onActivityResult sets; with it, the method sets the title,
 * registers a listener for incoming messages and loads the feed, and without it, it opens
 * ComposeUserFeed. getWebFeedViewParams sets up the message feed and shows or hides the reply box
 * from the follow flags in each response. onStart and onStop register and unregister the same
 * listener.
 */
package com.heyzap.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.HeyzapNotification;
import com.heyzap.android.R;
import com.heyzap.android.dialog.UserBlockDialog;
import com.heyzap.android.feedlette.PrivateMessageFeedlette;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Message;
import com.heyzap.android.model.User;
import com.heyzap.android.model.WebFeedViewParams;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.WebFeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Messages extends BasicFeed{

	private User otherUser;
	private String conversationId;
	private HeyzapNotification.PMListener pmListener;
	protected HeyzapEditText textField;
	public static final int MENU_CLEAR = 1821;
	/**
	 * Changed only through setSendingText.
	 */
	private String sendingText = "Sending message...";
	/**
	 * Changed only through setPostEndpoint.
	 */
	private String postEndpoint = "send_message";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFooterView(createPostForm());
		onUserSelected();

		// Relabels the inherited unfollow action, whose handler onUnfollow below opens a block
		// dialog.
		unfollow_text = "Block this person";
		shouldAddMenuButton = false;

	}

	@Override
	public boolean showNotificationButton() {
		return false;
	}


	public ViewGroup createPostForm()
	{

		// The field is kept so that hidePostForm, showPostForm and removePostForm can act on the
		// same view later.
		textField = new HeyzapEditText(this);
		textField.setHint("Post a reply...");
		textField.setMultiLine();
		textField.setTextEntryMaxLines(3);
		textField.setImeOptions(EditorInfo.IME_ACTION_SEND);
		textField.showSubmitButton("Post");
		textField.setSubmitHandler(new HeyzapEditText.SubmitHandler() {

			@Override
			public void onSubmit(TextView v) {

				// A logged-out user gets a toast, and the typed text stays in the box.
				if (CurrentUser.get() == null) {
					Toast t = Toast.makeText(Messages.this, "You must be logged in to leave comments." , Toast.LENGTH_LONG);
					t.show();
					return;
				}

				if (!Utils.isNetworkAvailable()){
					Toast.makeText(HeyzapApplication.getContext(), "You need to be connected to the internet.", Toast.LENGTH_SHORT).show();	

				}
				else {
					// The text is trimmed first, so a message of only spaces reaches
					// validateMessage as empty and is rejected.
					String message = textField.getText().toString().trim();
					if (validateMessage(message)) {
						// The box is cleared and the keyboard hidden only after validation passes,
						// so rejected text stays in place for editing.
						textField.setText("");
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);

						Boolean success = false;
						// Show the new message locally at the end of the conversation
						try{

							// The new message is appended to the feed on this device, and the list
							// scrolls to it through the transcript mode set below.
							Message m = new Message(otherUser, conversationId, message);
							
							PrivateMessageFeedlette pmf = new PrivateMessageFeedlette(m, true);
							success = true;
							if (feed.isEmpty()) {
								feed.clear();
							}
							feed.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							feed.add(pmf);
							feed.setEmpty(false);
							feed.refresh();
						}
						catch (NoSuchMethodError er)
						{
							success = false;
						}
						catch (Exception e)
						{
							success = false;
							e.printStackTrace();
						}

					}
				}
			}
		});

		return textField;
	}
	
	
	protected void onPosted() {
		NotificationCenter.isDirty = true;
	}

	public void onUserSelected()
	{
		// With no partner yet, the else branch opens the user picker instead of loading a feed.
		if (otherUser != null) {
			this.setTitle(String.format("Conversation with %s", otherUser.getDisplayName()));
			pmListener = new HeyzapNotification.PMListener() {

				@Override
				public boolean onMessageReceived(JSONObject pm) {

					NotificationCenter.isDirty = true;
					try {
						// Only a message whose from_user username matches this partner refreshes
						// the screen and returns false. Other messages, and payloads that fail the
						// lookup, are logged and return true.
						if(pm.getJSONObject("from_user").getString("username").equals(otherUser.getUsername())) {

							// Push callbacks may arrive off the main thread, and refresh touches
							// views, so it runs on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Messages.this.refresh();
								}
							});
							return false;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					Logger.log(pm);
					return true;
				}
			};

			HeyzapNotification.registerPMListener(pmListener);
			onLoad();
		} else {
			Intent result = new Intent(this, ComposeUserFeed.class);
			startActivity(result);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Expects the picked user under the "user" extra, then repeats the setup with that
			// user.
			otherUser = (User) data.getExtras().getParcelable("user");
			onUserSelected();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// pmListener is null until a partner has been chosen in onUserSelected.
		HeyzapNotification.registerPMListener(pmListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		HeyzapNotification.unregisterPMListener(pmListener);
	}

	public void clearConversation() {

		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("conversation_id",conversationId);
		params.put("other_user", otherUser.getUsername());

		// Set before the request is sent, so the notification list is marked stale even if the
		// clear fails.
		NotificationCenter.isDirty = true;
		HeyzapRestClient.post(this, "clear_conversation", params, new HeyzapResponseHandler(){				
			@Override
			public void onSuccess(JSONObject response) {
				// The feed reloads only on success; a failed request leaves the shown messages as
				// they are.
				refresh(null);
			}
		});	 
	}

	/**
	 * Builds the same conversation_id and other_user pair that clearConversation sends, plus the
	 * message text.
	 */
	public HeyzapRequestParams getPostParams(String text) {
		HeyzapRequestParams rp = new HeyzapRequestParams();
		rp.put("message", text);
		rp.put("conversation_id", conversationId);
		rp.put("other_user", otherUser.getUsername());

		return rp;
	}
	
	@Override
	public WebFeedViewParams getWebFeedViewParams() {
		// Returns null when no partner is set. Each call with a partner adds another hidden error
		// footer.
		if (otherUser != null) {
			final ViewGroup errorMessage = (ViewGroup)getLayoutInflater().inflate(R.layout.search_empty_state, null);
			errorMessage.setVisibility(View.GONE);
			addFooterView(errorMessage);
			
			WebFeedViewParams wfvp = super.getWebFeedViewParams();
			wfvp.feedletteClass = PrivateMessageFeedlette.class;
			wfvp.streamObjectName = "messages";
			wfvp.endpoint = "get_messages";
			wfvp.urlParams.put("other_user", otherUser.getUsername());
			wfvp.urlParams.put("conversation_id", conversationId);
			// invertFeed and startAtBottom make the newest message appear last, so the view opens
			// at the bottom like a chat.
			wfvp.invertFeed = true;
			wfvp.startAtBottom = true;
			wfvp.emptyText = "No messages yet.";
			wfvp.clickIntentClass = UserProfile.class;

			wfvp.onResponseListener = new WebFeedView.OnResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					String errorText = null;
					try {
						// "followed" is checked first, so when both flags are false the user sees
						// the "follow you" text. If either key is missing, a JSONException leaves
						// the form and error view as they were.
						if (!response.getBoolean("followed")){
							errorText = "You can only send messages to people who follow you.";
						}
						else if (!response.getBoolean("following")) {
							errorText = "You can only send messages to people you follow";
						}
						
						if (errorText != null) {
							errorMessage.setVisibility(View.VISIBLE);
							((TextView)errorMessage.findViewById(R.id.empty_text)).setText(errorText);
							hidePostForm();
						} else {
							showPostForm();
							errorMessage.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						
					}
					
					// The 150 ms delay gives the list time to fill before it jumps to the last
					// row; a count of 0 gives a selection of -1.
					feed.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							feed.setSelection(feed.getCount() - 1);
						}
					}, 150);
				}
			};
			return wfvp;
		}
		return null;
	}





	@Override
	public int getMenuOptions() {
		// Adds the flag bits 8 and 4 to the options the superclass enables.
		return super.getMenuOptions() | 8 | 4;
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retval = super.onPrepareOptionsMenu(menu);
		// MENU_CLEAR serves as both the item id, which onOptionsItemSelected matches, and its sort
		// order.
		MenuItem clearOption = menu.add(Menu.NONE, MENU_CLEAR, MENU_CLEAR, "Clear Conversation");
		clearOption.setIcon(android.R.drawable.ic_menu_delete);
		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		case MENU_CLEAR:
			clearConversation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void parseExtras(Bundle extras)
	{
		super.parseExtras(extras);
		// otherUser must be present in the extras, or getDisplayName below throws; conversationId
		// may be absent and is then sent as null.
		this.otherUser = (User)extras.get("otherUser");
		this.conversationId = extras.getString("conversationId");
		this.title = String.format("Conversation with %s", otherUser.getDisplayName());
	}

	@Override
	public void onUnfollow() {
		NotificationCenter.isDirty = true;
		UserBlockDialog bd = new UserBlockDialog(this, otherUser.getUsername());
		bd.show();
	}
	
	public void setSendingText(String sendingText) {
		this.sendingText = sendingText;
	}
	
	public boolean validateMessage(String message) {
		// Needs a non-null string; the submit handler always passes trimmed text.
		if (message.length() == 0) {
			Toast.makeText(this, "You forgot to fill in a message", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	public void hidePostForm() {
		textField.setVisibility(View.GONE);
	}
	public void showPostForm() {
		textField.setVisibility(View.VISIBLE);
	}
	
	public void removePostForm(){
		// Unlike hidePostForm, this takes the box out of the footer, so showPostForm can no longer
		// bring it back.
		getFooterView().removeView(textField);
	}

	public void setPostEndpoint(String postEndpoint) {
		this.postEndpoint = postEndpoint;
	}


}
