/*
 * Review model read from a JSON object; getString throws JSONException if source, text or uri is
 * missing, so every Review holds all three.
 */
package com.heyzap.android.model;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * A published review of a game: who wrote it, its text and where to read all of it.
 */
public class Review {

	private String source;
	private String text;
	private String uri;

	public Review(JSONObject reviewObj) throws JSONException {
		this.source = reviewObj.getString("source");
		this.text = reviewObj.getString("text");
		this.uri = reviewObj.getString("uri");
	}

	public String getSource() {
		return source;
	}

	public String getText() {
		return text;
	}

	public String getUri() {
		return uri;
	}
}
