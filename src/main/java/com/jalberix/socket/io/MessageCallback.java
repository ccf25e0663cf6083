/*
 * Listener for socket connection changes, plain or JSON messages, and named events that carry any
 * number of JSON payloads.
 */
package com.jalberix.socket.io;

import org.json.JSONObject;

public interface MessageCallback {

	public void onDisconnect ();
	public void onConnect ();
	public void onConnectFailure();
	public void onMessage (String message);
	public void onMessage (JSONObject json);
	public void on(String event, JSONObject... payload);

}
