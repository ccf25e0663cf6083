/*
 * Creates GroupedStreamFeedlette instances either from feed JSON or from an already built
 * GroupableStreamItem. When parsing fails it returns null instead of throwing.
 */
package com.heyzap.android.feedlette;

import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.GroupableStreamItem;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupedStreamFeedletteFactory extends FeedletteFactory {

	@Override
	public Feedlette getFeedlette(JSONObject jobj,JSONObject fullResponse, Feedlette lastItem) {
		return getFeedlette(jobj, fullResponse);
	}

	@Override
	public Feedlette getFeedlette(JSONObject jobj,JSONObject fullResponse) {		
		try {
			// The item is keyed by the object's "id", or an empty string when that is absent; any
			// parse error is printed and gives null, so callers must handle a null feedlette.
			return new GroupedStreamFeedlette( GroupableStreamItem.createOrUpdate(jobj.optString("id", ""), jobj) );
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (ActorObject.ActorObjectException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static Feedlette getFeedletteEasily(GroupableStreamItem groupableStreamItem, Feedlette previousItem) {

			Feedlette fl;
			try {
				fl = new GroupedStreamFeedlette(groupableStreamItem);
			} catch (JSONException e) {
				fl = null;
				e.printStackTrace();
			}
			
			return fl;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public String getSupportedTemplates() {
		return null;
	}
	

	

}
