/*
 * Represents a notification parsed from server JSON. It carries a message, an optional first user
 * and game, and an action URI. startAction turns that URI into an ACTION_VIEW intent and adds
 * extras chosen by the URI host, so the target screen gets the user, game or feed settings it
 * expects. A missing URI and a URI that no activity handles both end in the feature update dialog.
 */
package com.heyzap.android.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.heyzap.android.dialog.UpdateVersionDialog;
import com.heyzap.android.feedlette.UserFeedlette;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class Notification extends Package implements Parcelable, Launchable {
    
    private String type = null;
    private User user = null;
    private Game game = null;
    private String message = null;
    private Uri actionUri = null;
    
    /**
     * The raw "user_ids" string is passed unchanged as the "ids" param for the "users" host.
     */
    private String userIdsString = null;
    private String gameIdentity = null;
    
    private int streamItemId;
    
    public String getType() {
        return type;
    }
    
    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }
    
    public Game getGame() {
        return game;
    }
    
    public Uri getActionUri() {
        return actionUri;
    }
    
    public void startAction(Context context) {
        try {
            if (actionUri == null) {
                // The exception is thrown on purpose, so the same catch that handles an
                // unresolvable intent also shows the update dialog.
                throw new ActivityNotFoundException("No Action URI found.");
            } else {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, actionUri);
                // The hosts are distinct strings, so at most one of the following blocks adds
                // extras for a given URI.
                if (actionUri.getHost().equals("conversation")) {
                    intent.putExtra("otherUser", this.user);
                }
                if (actionUri.getHost().equals("user")) {
                    intent.putExtra("user", this.user);
                }
                if (actionUri.getHost().equals("users")) {
                	Bundle usersParams = new Bundle();
                	usersParams.putString("ids", userIdsString);
                	intent.putExtra("sourceUrl", "users");
            		intent.putExtra("streamObjectName", "users");
            		intent.putExtra("title", "People now following you");
            		intent.putExtra("params", usersParams);
                }
                // A URI with host "basic" whose path ends in "suggested" gets a WebFeedViewParams
                // for the suggested-users feed, drawn with UserFeedlette rows.
                if (actionUri.getHost().equals("basic") && actionUri.getLastPathSegment().equals("suggested")) {
                	WebFeedViewParams wfvParams = new WebFeedViewParams();
                	
                	wfvParams.endpoint = "get_suggested_users";
                	wfvParams.emptyText = "We don't have any suggestions for you yet. Check in and play a few games and try again later!";
                	wfvParams.streamObjectName = "suggestions";
                	wfvParams.feedletteClass = UserFeedlette.class;
                    
                    intent.putExtra("title", "Your Friend Suggestions");
	                intent.putExtra("webFeedViewParams", wfvParams);
                }
                if (actionUri.getHost().equals("game") || actionUri.getHost().equals("leaderboard")) {
                    intent.putExtra("game", this.game);
                }
                if (actionUri.getHost().equals("gamerequests")) {
                	intent.putExtra("user_added", this.gameIdentity);
                	intent.putExtra("game", this.game);
                	// This reads the user's username, so this host needs data.users to have had at
                	// least one entry.
                	intent.putExtra("stream_owner", this.user.getUsername());
                }
                if (actionUri.getHost().equals("checkin")) {
                    intent.putExtra("game", this.game);
                }
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // Also reached when no installed activity can handle the URI.
            new UpdateVersionDialog(context, UpdateVersionDialog.TYPE_FEATURE).show();
        }
    }
    
    public Notification(JSONObject notification) throws JSONException {
        // "message" is required. The other fields are optional and stay null, or 0 for
        // streamItemId, when absent.
        message = notification.getString("message");
        JSONArray jsonUsers;
        JSONObject jsonGame;
        
        if (notification.has("data")) {
            JSONObject data = notification.getJSONObject("data");
            if (data.has("users")) {
                jsonUsers = data.getJSONArray("users");
                if (jsonUsers.length() > 0) {
                    // Only the first user in the array is kept; the rest are ignored.
                    user = User.createOrUpdate(jsonUsers.getJSONObject(0));
                }
            }
            if (data.has("game")) {
                jsonGame = data.getJSONObject("game");
                game = Game.createOrUpdate(jsonGame);
            }
            
            if (data.has("user_ids")) {
            	userIdsString = data.getString("user_ids");
            }
            
            if (data.has("stream_item_id")) {
            	streamItemId = data.getInt("stream_item_id");
            }
            
            if (data.has("game_identity")) {
            	gameIdentity= data.getString("game_identity");
            }
        }
        
        if (notification.has("action_uri")) {
            // Uri.parse keeps the host, which startAction uses to choose which extras to add.
            actionUri = Uri.parse(notification.getString("action_uri"));
        }
        
        if (notification.has("type")) {
        	type = notification.getString("type");
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

    }

	@Override
	public void launchDetails(Context context) {
		
	}

}
