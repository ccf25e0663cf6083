/*
 * Turns the "new_badges" array of a checkin response into Badge objects and bumps the current
 * user's badge count once per badge parsed. A missing key gives an empty list. A JSON error stops
 * parsing and is only printed, and the badges built before it are still returned.
 */
package com.heyzap.android.util;

import com.heyzap.android.model.Badge;
import com.heyzap.android.model.CurrentUser;

import java.util.LinkedList;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class BadgeQueue {

	
	public static LinkedList<Badge> pullBadgesFromJSON(JSONObject checkin_response){		
		LinkedList<Badge> newBadges = new LinkedList<Badge>();
		
		boolean hasBadges = checkin_response.has("new_badges");
		
		try{
		
			if(hasBadges){		
				JSONArray badgesToQueue = checkin_response.getJSONArray("new_badges");				
				for(int i = 0; i < badgesToQueue.length(); i++){
					JSONObject badgeToQueue = badgesToQueue.getJSONObject(i);
					Badge b = new Badge(badgeToQueue);
					newBadges.add(b);

					CurrentUser currentUser = CurrentUser.get();
					if (currentUser != null) {
						// The count rises as each badge is parsed, so it matches the list returned
						// even when parsing stops part way.
						currentUser.incrementBadges();
					}									
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return newBadges;
		
	}
}
