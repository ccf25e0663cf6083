/*
 * Represents a chat message, either created locally for sending or parsed from server JSON. A
 * local message starts unposted with the placeholder time "just now". post sends it to
 * send_message with the conversation id and the other user's username, then reports the outcome to
 * an optional listener. Messages parsed from JSON are marked posted, so post ignores them.
 */
package com.heyzap.android.model;

import android.content.Context;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Utils;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Message extends Model {

	private String text;
	private User user;
	/**
	 * JSON messages take the server's time_ago. getTimeAgo only computes a time from createdAt
	 * when this is null.
	 */
	private String timeAgo;
	private Boolean deleted = false;
	private String messageId;
	private int position;
	private String createdAt;
	private boolean posted = false;

	private static String endpoint = "send_message";
	/**
	 * The listener is optional. Without it the request is still sent, but the result goes nowhere.
	 */
	private Model.OnPostResponseListener postResponseListener = null;
	private String conversationId;
	private User otherUser;

	public Message(User otherUser, String conversationId, String text) {
		this.text = text;
		this.user = CurrentUser.get();
		this.otherUser = otherUser;
		this.conversationId = conversationId;
		
		this.timeAgo = "just now";
		this.posted = false;
	}

	public Message(JSONObject data) throws JSONException {
		this.text = data.getString("text");
		this.user = User.createOrUpdate(data.getJSONObject("user"));
		this.timeAgo = data.getString("time_ago");
		this.deleted = data.getBoolean("deleted");
		this.messageId = data.getString("_id");
		this.position = data.getInt("position");
		this.createdAt = data.getString("created_at");
		this.posted = true;
	}
	
	public boolean isPosted() {
		return this.posted;
	}
	
	public String getText() {
		return text;
	}

	public User getUser() {
		return user;
	}
	
	public String getId() {
		return this.messageId;
	}
	
	public Integer getPosition() {
		return this.position;
	}

	public String getTimeAgo() {
		return (timeAgo == null) ? Utils.getRelativeTime(this.createdAt) : timeAgo;
	}
	
	public boolean isDeleted() {
		return this.deleted;
	}

	public void post(Context context) {
		if (!this.posted) {
			HeyzapRequestParams params = new HeyzapRequestParams();
			params.put("message", text);
			params.put("conversation_id", conversationId);
			// String.valueOf turns a null username into the text "null" instead of throwing.
			params.put("other_user", String.valueOf(this.otherUser.getUsername()));
			HeyzapResponseHandler responseHandler = new HeyzapResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						// Success delivers a StreamItemComment parsed from the response's
						// "comment" key, not this Message. If the response is malformed, the error
						// is only printed and the listener is not called.
						StreamItemComment comment = new StreamItemComment(response.getJSONObject("comment"));
						if (postResponseListener != null) {
							postResponseListener.onSuccess(comment);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (postResponseListener != null) {
						// Failure passes this message back, so the listener knows which send
						// failed.
						postResponseListener.onFailure(Message.this);
					}
				}
			};
			
			HeyzapRestClient.post(context, endpoint, params, responseHandler);
		}
	}
	
	public void setPostResponseListener(Model.OnPostResponseListener listener) {
		this.postResponseListener = listener;
	}
}
