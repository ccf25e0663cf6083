/*
 * Model type for an achievement, created from a single JSON object.
 */
package com.heyzap.android.model;

import org.json.heyzap.JSONObject;

/**
 * An achievement attached to a stream item. Callers only build it from its JSON so far; nothing
 * reads it yet, so nothing is kept.
 */
public class Achievement extends Model {

	public Achievement(JSONObject achievementObj) {
	}
}
