/*
 * Turns groupable stream JSON into feedlettes. getFeedlette parses each item into an
 * OldGroupableStreamItem and caches it in ModelCache. It then hands the item to
 * getFeedletteEasily, which looks up a feedlette class by the item's type in templates and builds
 * it reflectively. Unknown types, JSON errors and reflection failures all end in null after a log
 * line or a stack trace.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;

import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.ModelCache;
import com.heyzap.android.model.OldGroupableStreamItem;
import com.heyzap.android.util.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupableFeedletteFactory extends FeedletteFactory{

	/**
	 * Maps a stream item type to its feedlette class. Each class needs a public
	 * (OldGroupableStreamItem, Feedlette) constructor, or getConstructor throws and the factory
	 * returns null.
	 */
	private static final HashMap<String,Class> templates = new HashMap<String,Class>();
	
	static {
		templates.put("two_actor",TwoActorFeedlette.class);
	}
	
	/**
	 * Calls the mapped class's (OldGroupableStreamItem, Feedlette) constructor; for example
	 * "two_actor" yields a TwoActorFeedlette, while an unmapped name is logged and yields null.
	 */
	public static Feedlette getFeedletteForTemplate(String template,OldGroupableStreamItem groupableStreamItem,Feedlette previousItem) {
		try {
		
			Class feedletteClass = templates.get(template);
			if (feedletteClass != null) {
				
				Class[] partypes = new Class[] { OldGroupableStreamItem.class, Feedlette.class };
				Constructor ct = feedletteClass.getConstructor(partypes);
				Object[] arglist = new Object[] { groupableStreamItem, previousItem};
				return(Feedlette) ct.newInstance(arglist);
			}
			Logger.log("Unsupported action for groupable feedlette: "+template);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	@Override
	public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse, Feedlette previousItem) {
		OldGroupableStreamItem streamItem = null;
		try {
			String streamId = null;
			// stream_id is read from the enclosing response, not the item; when it is absent, null
			// is passed on.
			if (fullResponse.has("stream_id")) streamId = fullResponse.getString("stream_id");
			
			streamItem = OldGroupableStreamItem.createOrUpdate(streamId, jobj);

			// The item is cached before any feedlette is built, so it stays cached even if its
			// type has no template.
			ModelCache.addGroupableStreamItem(streamItem);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActorObject.ActorObjectException e) {
			e.printStackTrace();
		}

		if (streamItem != null) {
			return getFeedletteEasily(streamItem, previousItem);
		}
		return null;
	}
	
	public static Feedlette getFeedletteEasily(OldGroupableStreamItem groupableStreamItem, Feedlette previousItem) {
		Feedlette feedlette = null;
		try {
			feedlette = GroupableFeedletteFactory.getFeedletteForTemplate(groupableStreamItem.getType(), groupableStreamItem, previousItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedlette;
	}

	public static View getView(OldGroupableStreamItem groupableStreamItem, Context context) {
		// Builds a standalone view with no previous item and no FeedView, through
		// GroupableFeedlette's renderHelper.
		View view = ((GroupableFeedlette) getFeedletteEasily(groupableStreamItem, null)).renderHelper(null,context,null,true);
		return view;
	}


	@Override
	public String getSupportedTemplates() {
		StringBuilder supportedTemplates = new StringBuilder();
		boolean first = true;
		// HashMap order is unspecified, so the order of the comma-separated list is not fixed;
		// with the single entry the result is just "two_actor".
		for (String template : templates.keySet()) {
			if (!first) {
				supportedTemplates.append(",");
			} else {
				first = false;
			}
			supportedTemplates.append(template);
		}
		return supportedTemplates.toString();
	}	
}
