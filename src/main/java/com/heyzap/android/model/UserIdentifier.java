/*
 * Models someone the current user can invite or share a game with, where subclasses supply the
 * method, key, display name and icon. invite and share post the key to a REST endpoint and report
 * the outcome through a caller-supplied handler. A successful invite also records an analytics
 * event and queues a badge dialog for each badge in the response. A recently-completed flag is
 * kept per instance for callers to set and read, and compareTo orders identifiers by display name,
 * putting names with an "@" ahead of names without one.
 */
package com.heyzap.android.model;

import android.app.Dialog;
import android.content.Context;

import com.heyzap.android.dialog.BadgeDialog;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.DialogQueue;
import com.heyzap.android.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.heyzap.JSONObject;

public abstract class UserIdentifier {
	
	/**
	 * Only setRecentlyCompleted and wasRecentlyCompleted touch this; neither request changes it.
	 */
	private boolean recentlyInvited = false;
	
	public interface InviteCompleteHandler {
		public void onInviteComplete();
		public void onInviteFailed();
	}
	
	public interface ShareCompleteHandler {
		public void onShareComplete();
		public void onShareFailed();
	}
	
	/**
	 * The request sends method and key as they are, and completeHandler is called from the
	 * response callback, so it must not be null.
	 */
	public void invite(final Context context, final InviteCompleteHandler completeHandler) {
		HeyzapRequestParams params = new HeyzapRequestParams();
		params.put("method", this.getMethod());
		params.put("key", this.getKey());
		HeyzapRestClient.post(context, "invite", params, new HeyzapResponseHandler() {

			public void onSuccess(JSONObject response) {

				UserIdentifier.this.inviteAnalytics(context);
				
				// Each badge becomes a deferred dialog that is built later with whatever Context
				// the queue supplies, not the invite's context.
				LinkedList<Badge> newBadges = BadgeQueue.pullBadgesFromJSON(response);
				for (final Badge badge : newBadges) {
					 DialogQueue.instance().add(new DialogQueue.FutureDialog() {
						public Dialog build(Context context) {
							return new BadgeDialog(context, badge);
						}
					 });
				}
				// Called only after analytics and badge dialogs are queued, so the handler runs
				// with both in place.
				completeHandler.onInviteComplete();
			}
			
			@Override
			public void onFailure(Throwable e) {
				completeHandler.onInviteFailed();				
			}
		});
	}	
	
	public void share(final Context context, final Game game, final ShareCompleteHandler completeHandler) {
		Logger.log("sharing", context, game, completeHandler);
		HeyzapRequestParams params = new HeyzapRequestParams();
		
		String method;
		// Maps the identifier kind to the server's parameter name: method "heyzap" with key "sam"
		// sends username=sam, and any other method sends phone=<key>.
		if (this.getMethod().equals("heyzap")) {
			method = "username";
		} else {
			method = "phone";
		}
		
		params.put(method, this.getKey());
		params.put("game_context_package", game.getPackageName());
		HeyzapRestClient.post(context, "share_game", params, new HeyzapResponseHandler() {

			public void onSuccess(JSONObject response) {
				completeHandler.onShareComplete();
			}
			
			@Override
			public void onFailure(Throwable e) {
				completeHandler.onShareFailed();				
			}
		});
	}

	public void setRecentlyCompleted(boolean invited) {
		this.recentlyInvited = invited;
	}

	public boolean wasRecentlyCompleted()
	{
		return this.recentlyInvited;
	}
	
	
	public abstract String getKey();
	public abstract String getMethod();
	public abstract String getDisplayName();
	public abstract SmartImage getIcon();

	
	/**
	 * context is not used; only the method name goes with the event.
	 */
	public void inviteAnalytics(Context context) {
		HashMap<String,String> analyticsParams = new HashMap<String, String>();
		analyticsParams.put("method", this.getMethod());
		
		Analytics.event("invite-sent", analyticsParams);
	}
	

	public int compareTo(UserIdentifier b) {
		UserIdentifier a = this;
		int result = -1;
		
		if(a == null && b == null)
		{
			result = 0;
		}
		else if(a != null && b == null)
		{
			result = 1;
		}
		else if(a == null && b != null)
		{
			result = -1;
		}
		else if(a.getDisplayName().contains("@") == b.getDisplayName().contains("@"))
		{
			result = a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
		}
		else if(a.getDisplayName().contains("@"))
		{
			// So the other one is a heyzap user
			result = -1;
		}
		else 
		{
			// Now I am a heyzap user
			result = 1;
		}
		return  result;
	}
}
