/*
 * Runs a live chat panel for one game, with a web view that renders the chat and a socket that
 * feeds it messages. initializeGameChat builds the web view and loads the game data request. It
 * then creates a message callback that wraps socket events as JSON objects with a type and data
 * and pushes them into the page, replaces any earlier socket, and calls authUser. authUser fetches
 * the signed user profile, authenticates the callback and sends an init object to the page. Unless
 * the server says chat is not to be shown, it then connects the socket on a background thread.
 * sendChatMessage echoes a pending message into the page at once, and onDestroy tears down the web
 * view and closes the socket asynchronously.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalberix.socket.io.IOSocket;
import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.GameChatMessageCallback;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameChatView extends FrameLayout {
	private WebFeedView2 webview;
	private String url = "/mobile_web_views/chat/index";
	private String endpoint = "get_game_data";
	private Game game;
	private IOSocket socket;
	/**
	 * Built once per instance as a plain http address from the API host string and the chat port
	 * resource.
	 */
	private String socketIOEndpoint = "http://" + HeyzapApplication.getContext().getString(R.string.api_host) + ":" + HeyzapApplication.getContext().getResources().getInteger(R.integer.chat_port);
	private GameChatMessageCallback messageCallback;
	private String data = "{}";
	private String room = null;
	private JSONObject signedUser;
	private boolean isEmbed = false;
	private boolean historyRequested = false;
	/**
	 * Starts true, so setIsConnected does nothing until authUser's response has set the real
	 * value; it stays true if the server asks for that.
	 */
	private boolean dontShowChat = true;

	public GameChatView(Context context) {
		super(context);
	}

	public GameChatView(Context context, AttributeSet atts) {
		super(context, atts);
	}

	public GameChatView(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
	}
	
	public void setEmbed(boolean embed) {
		isEmbed = embed;
	}
	
	public void initializeGameChat(Game game) {
		this.game = game;
		// Clears out any previous web view so that repeated calls do not stack several chat pages
		// in this layout.
		removeAllViews();
		// For example, a logical package of "puzzles" gives the room "game-puzzles", and a null
		// logical package gives "game-null".
		room = String.format("game-%s", game.getLogicalPackage());
		webview = new WebFeedView2(getContext(), false);
		addView(webview);
		webview.setSourceUrlExtension(url);
		
		webview.setBackgroundResource(R.drawable.bkg_cement_drawable);
		
		HeyzapRequestParams params = new HeyzapRequestParams();
        // Uses the logical package when there is one and falls back to the concrete package name
        // only when there is none.
        if (game.getLogicalPackage() != null) {
        	params.put("logical_for_game_package", game.getLogicalPackage());
        } else {
        	params.put("for_game_package", game.getPackageName());
        }
		webview.setParams(params);
		webview.loadObject(data);
		webview.load(endpoint, params);
		
		// setEmbed must be called before this method for embedded mode to affect the scrollbars
		// and the empty/failed view.
		if (isEmbed) {
			webview.getWebView().setVerticalScrollBarEnabled(false);
			webview.getWebView().setHorizontalScrollBarEnabled(false);
			webview.clearEmptyFailedView();
		} else {
			webview.getWebView().setHorizontalScrollBarEnabled(false);
		}    
        messageCallback =  new GameChatMessageCallback() {
			@Override
			public void on(String event, JSONObject... data) {
				try {
					if (event.equals("messages")) {
						JSONObject obj = data[0];
						JSONObject msg = new JSONObject();
						msg.put("type", "msg");
						msg.put("data", obj);
						webview.loadObject(msg.toString());
					} else if (event.equals("initial_data")) {
						boolean isFirstConnect = false;
						JSONObject obj = data[0];
						// The first payload that carries history is tagged historical_messages and
						// forwarded as an ordinary msg; when that happens, no conn_established
						// notice is sent.
						if (obj.has("messages")) {
							obj.put("historical_messages", true);
							isFirstConnect = true;
							JSONObject msg = new JSONObject();
							msg.put("type", "msg");
							msg.put("data", obj);
							webview.loadObject(msg.toString());
						}
						Logger.log("SOCKET conn_established...");
						JSONObject obx = new JSONObject();
						obx.put("type", "conn_established");
						// Here data is the whole varargs array, not just its first object.
						obx.put("data", data);
						if (!isFirstConnect) {
							webview.loadObject(obx.toString());
						}
					} else if (event.equals("conn_lost")) {
						Logger.log("SOCKET conn_lost...");
						JSONObject msg = new JSONObject();
						msg.put("type", event);
						msg.put("data", data);
						webview.loadObject(msg.toString());
					} else {
						// Unknown events are only logged. A JSONException in any branch is printed
						// and the event is dropped.
						Logger.log("Socket IO Error: Unrecognized Message Type: " + event);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onMessage(String message) {
				try {
					JSONObject obj = new JSONObject(message);
					JSONObject msg = new JSONObject();
					msg.put("type", "msg");
					msg.put("data", obj);
					webview.loadObject(msg.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        };
        
        // Closes the socket from any earlier call before the new one replaces it, so each view
        // keeps only one connection.
        if (socket != null) {
        	socket.close();
        }
        
        socket = new IOSocket(socketIOEndpoint, messageCallback);
        Logger.log("message callback", messageCallback, game);
        Logger.log("game",game.getLogicalPackage());
        // The callback gets the room and the socket before authUser can connect it.
        messageCallback.setRoom(room);
        messageCallback.setSocket(socket);
		authUser();
	}
	
	public void setIsConnected(final boolean isConnected) {
		// Ignored while chat is hidden, which includes the time before authUser has answered.
		// Connecting and closing run on a new thread so the caller does not wait on socket I/O.
		if (!dontShowChat) {
			new Thread( new Runnable() {
				@Override
				public void run() {
					if (socket != null) {
						if (isConnected) {
							try {
								socket.connect();
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							try {
								socket.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
			}).start();
		}
	}

	
	public void authUser() {
		// Sends no parameters; everything below runs only in the success callback.
		HeyzapRestClient.post(getContext(), "get_signed_user_profile", null, new HeyzapResponseHandler() {

            @Override
            public void onSuccess(org.json.heyzap.JSONObject response) {
            	try {
	            	// The response is a different JSONObject class from org.json's, so it is
	            	// round-tripped through its string form.
	            	JSONObject obj = new JSONObject(response.toString());
	            	messageCallback.auth(obj);
	            	JSONObject init = new JSONObject();
	            	init.put("type", "init");
	            	JSONObject data = new JSONObject();
	            	if (obj.has("user")) {
	            		data.put("user", obj.get("user"));
		            	signedUser = (JSONObject)obj.get("user");
	            	} 
	            	data.put("embedded", isEmbed);
	            	JSONObject gameJson = new JSONObject(game.toJSON());
	            	// Removes both description fields from the game JSON before it goes into the
	            	// init payload.
	            	gameJson.remove("description");
	            	gameJson.remove("short_description");
	            	data.put("game", gameJson);
	            	// If the flag is missing, chat is shown; if it is present, it is both stored
	            	// and passed on to the page.
	            	if (obj.has("dont_show_chat")) {
	            		dontShowChat = obj.getBoolean("dont_show_chat");
	            		data.put("dont_show_chat", obj.getBoolean("dont_show_chat"));
	            	} else {
	            		dontShowChat = false;
	            	}
	            	init.put("data", data);
	            	webview.loadObject(init.toString());
	            	Logger.log("dont",dontShowChat);
	            	if (!dontShowChat) {
		            	new Thread( new Runnable() {
		            		public void run() {
		            			try { 
		            				socket.connect();
		            			} catch (IOException e) {
		            				e.printStackTrace();
		            			}
		            		}
		            	}).start();
	            	}
            	} catch (JSONException je) {
            		je.printStackTrace();
            	}
            }

        });
	}
	
	public void sendChatMessage(String message) {
		// Whitespace-only input is ignored. Otherwise the trimmed text goes to the socket and also
		// shows in the page at once as one pending talk message, wrapped as type msg with data
		// holding a one-element messages array.
		if (!message.trim().equals("")) {
			messageCallback.sendChatMessage(message.trim());
			try {
				JSONObject msg = new JSONObject();
				msg.put("type", "talk");
				msg.put("body", message.trim());
				msg.put("room", room);
				msg.put("status", "pending");
				// signedUser stays null until authUser has succeeded with a user in the response;
				// org.json's put with a null value removes the key, so the message then carries no
				// user.
				msg.put("user", signedUser);
				JSONArray msgs = new JSONArray();
				msgs.put(msg);
				JSONObject data = new JSONObject();
				data.put("messages", msgs);
				JSONObject obj = new JSONObject();
				obj.put("data", data);
				obj.put("type", "msg");
				
				webview.loadObject(obj.toString());
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}	
	}
	
	public void onDestroy() {
		if (webview != null) {
			webview.onDestroy();
		}
		
		// The socket is closed in a task posted to run asynchronously, not on the caller's thread.
		HeyzapApplication.postAsync(new Runnable() {
			
			@Override
			public void run() {
				if (socket != null) {
					socket.close();
				}
				
			}
		});
		
	}

	public void setEmptyFailedListener(Runnable callback) {
		// initializeGameChat must have run first, because webview is created there.
		webview.getJSInterface().setOnEmptyFailedListener(callback);
	}
}
