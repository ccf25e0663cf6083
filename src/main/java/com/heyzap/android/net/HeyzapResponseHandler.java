/*
 * Handles loopj JSON responses. It adds its own messages for error toasts and cached responses,
 * and keeps a shared estimate of server time. In order, onStart raises the action bar loading
 * count, parseResponse processes the body, and onFinish lowers the count and dismisses any loading
 * dialog. parseResponse first turns the "cache" block into User and Game objects kept in
 * objectStrongRefs, then updates serverTimeNow. It then routes any "display_error_message" through
 * sendMessage to showErrorMessage. Cached data arrives through sendCacheResponseMessage as a
 * RESPONSE_CACHE message and goes to the onCacheSuccess overloads.
 */
package com.heyzap.android.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ActionBarView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class HeyzapResponseHandler extends JsonHttpResponseHandler {
	
	/**
	 * These codes are handled in handleMessage, and any other code goes on to loopj's handling.
	 */
	private static final int RESPONSE_CACHE = 20 + 3;
	private static final int SUCCESS_JSON = 20 + 4;
	private static final int ERROR_MESSAGE = 20 + 5;
	private int maxCacheAge = -1;
	private boolean cacheable = false;
	private boolean notifyOnError = true;
	/**
	 * This field is static, so a new error toast from any handler cancels the one still showing.
	 */
	private static Toast toast;
	/**
	 * Shared by all handlers: it starts at device time in the static block below and is updated
	 * from responses.
	 */
	public static Time serverTimeNow = null;
	/**
	 * Keeps the User and Game objects from the last response's cache block referenced for as long
	 * as this handler is.
	 */
	private ArrayList<Object> objectStrongRefs;
	private HeyzapRequestParams params;
	private String url;
	
	private ProgressDialog loadingDialog;
	private boolean parseJSON = true;
	/**
	 * loopj posts its callbacks to a Handler that it only has when the handler was made on a looper
	 * thread; one made elsewhere gets its callbacks on loopj's own thread.
	 */
	private final boolean madeOnLooper = Looper.myLooper() != null;

	static {
		serverTimeNow = new Time();
		serverTimeNow.setToNow();
	}
	
	protected void handleMessage(Message message) {
		switch(message.what) {
		
		case ERROR_MESSAGE:
			showErrorMessage((String)message.obj);
			break;
		case RESPONSE_CACHE:
			// A cached payload that is neither a JSONObject nor a String is silently ignored.
			if (message.obj instanceof JSONObject) {
				onCacheSuccess((JSONObject)message.obj);
			} else if (message.obj instanceof String) {
				onCacheSuccess((String)message.obj);
			}
			break;
		default:
			super.handleMessage(message);
		}
	}
	
	/**
	 * loopj's Handler holds this handler only weakly, so a message for a handler that nothing else
	 * holds is lost if it is collected before the message is handled; a posted Runnable holds it.
	 */
	@Override
	protected void sendMessage(final Message message) {
		// Uses loopj's own delivery when there is no looper, in synchronous mode, or when the
		// thread is interrupted.
		if (madeOnLooper && !getUseSynchronousMode() && !Thread.currentThread().isInterrupted()) {
			postRunnable(new Runnable() {
				public void run() {
					handleMessage(message);
				}
			});
		} else {
			super.sendMessage(message);
		}
	}

	@Override
	protected void postRunnable(Runnable runnable) {
		// Without a looper the runnable runs at once on the calling thread.
		if (madeOnLooper) {
			super.postRunnable(runnable);
		} else if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * With parsing off the body is handed on as it came, to onSuccess(String) or
	 * onFailure(Throwable, String).
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseBody) {
		if (parseJSON) {
			super.onSuccess(statusCode, headers, responseBody);
		} else {
			onSuccess(statusCode, responseBody);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		if (parseJSON) {
			super.onFailure(statusCode, headers, responseBody, e);
		} else {
			onFailure(e, responseBody);
		}
	}

	public Object parseResponse(String responseBody) throws JSONException {
		Object jsonResp = null;		
		// With parsing off no body is parsed here, and null is returned.
		if (!parseJSON) {
			return null;
		}
		jsonResp = super.parseResponse(responseBody);
		
		if (jsonResp instanceof JSONObject) {
			
			JSONObject jsonResponse = (JSONObject) jsonResp;
			
				try {
					Time serverTime = new Time();
					// Cache objects are processed first, and processCacheInResponse catches its
					// own JSON errors, so a cache problem does not block the time update.
					this.objectStrongRefs = processCacheInResponse(jsonResponse);
					if (jsonResponse.has("server_time")) {
						String server_time_string = jsonResponse.getString("server_time");
						
						// insert a zero millisecond part before the zone so parse3339 accepts the timestamp
						String retardedTimestamp = server_time_string.substring(0, 19) + ".000" + server_time_string.substring(19);
						serverTime.parse3339(retardedTimestamp);
						HeyzapResponseHandler.serverTimeNow = serverTime;
					}	
					else if (jsonResponse.has("server_time_ms")) {
						// The millisecond value is written into the existing shared Time object
						// instead of replacing it.
						HeyzapResponseHandler.serverTimeNow.set(jsonResponse.getLong("server_time_ms"));
					}
				} catch (JSONException e) {
					// A malformed "server_time" or "server_time_ms" value resets the shared clock
					// to device time.
					Time serverTime = new Time();
					serverTime.setToNow();
					HeyzapResponseHandler.serverTimeNow = serverTime;
				}
			
			
			if (jsonResponse.has("display_error_message")) {
				sendMessage(obtainMessage(ERROR_MESSAGE, jsonResponse.getString("display_error_message")));
			}	
		}

		return jsonResp;
	}
	
	/**
	 * Each user or game entry is parsed on its own, so a bad entry is printed and skipped while
	 * the rest still load. The returned list is never null.
	 */
	protected ArrayList<Object> processCacheInResponse(JSONObject jsonResponse) {
		ArrayList<Object> objectsStrongRefs = new ArrayList<Object>();
		try {
			if (jsonResponse.has("cache")) {
				JSONObject objects = jsonResponse.getJSONObject("cache");
				if (objects.has("users")) {
					try {
						JSONObject jsonUsers = objects.getJSONObject("users");
						Iterator<String> userKeys = jsonUsers.keys();
						while (userKeys.hasNext()) {
							String key = userKeys.next();
							try {
								User tempUser = User.createOrUpdate(jsonUsers.getJSONObject(key));
								objectsStrongRefs.add(tempUser);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (objects.has("games")) {
					try{
						JSONObject jsonGames = objects.getJSONObject("games");
						Iterator<String> gameKeys = jsonGames.keys();
						while (gameKeys.hasNext()) {
							String key = gameKeys.next();
							try {
								Game tempGame = Game.createOrUpdate(jsonGames.getJSONObject(key));	
								objectsStrongRefs.add(tempGame);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}					
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objectsStrongRefs;
	}
	
	@Override
	public void onStart(){
		// The loading count balances only if suppressSpinner returns the same value here and in
		// onFinish.
		if (!suppressSpinner())
			ActionBarView.incrementLoadingCount();
	}
	
	public void onCacheSuccess(JSONObject response) {
		
	}
	
	public void onCacheSuccess(String response) {
		
	}

	@Override
	public void onFinish(){
		if (!suppressSpinner())
			ActionBarView.decrementLoadingCount();
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (Throwable e) {
				
			}
		}
	}
	
	public void onCacheFailure() {
		
	}
	
	@Override
	public void onFailure(Throwable e) {
		// In dev builds a ClientProtocolException is rethrown instead of being shown.
		if (Utils.isDev() && e instanceof ClientProtocolException) {
			throw new RuntimeException(e);
		}
		if (notifyOnError) {
			// An HttpResponseException with status 404 gets the server-problem text, and any other
			// failure gets the connection text.
			if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() >= 400) {
				this.showErrorMessage("Heyzap is having a problem. Please try again later");
			} else {
				this.showErrorMessage("No internet connection");
			}
			e.printStackTrace();
		}
	}
	
	public void sendCacheResponseMessage(Object response) {
		sendMessage(obtainMessage(RESPONSE_CACHE, response));
	}
	
	public boolean suppressSpinner() {
		return false;
	}

	public HeyzapResponseHandler setMaxCacheAge(int maxCacheAge) {
		this.maxCacheAge = maxCacheAge;
		return this;
	}
	
	public HeyzapResponseHandler setLoadingText(Context context, String loadingText) {
		try {
			// The dialog is indeterminate and cancelable, and onFinish dismisses it. If showing
			// fails, loadingDialog keeps its previous value.
			loadingDialog = ProgressDialog.show(context, "", loadingText, true, true);
		} catch (Throwable e) {

		}
		return this;
		
	}
	
	public HeyzapResponseHandler setNotifyOnError(boolean notify) {
		this.notifyOnError = notify;
		return this;
	}
	
	public int getMaxCacheAge() {
		return maxCacheAge;
	}

	public void setCacheable(Boolean cacheable) {
		this.cacheable = cacheable;
		
	}

	public void setParseJSON(boolean b) {
		this.parseJSON = b;
		
	}
	public boolean getParseJSON() {
		return this.parseJSON;
	}

	public void setExtraData(String url, HeyzapRequestParams params) {
		this.params = params;
		this.url = url;
	}
	
	protected void showErrorMessage(String errorText) {
		if (!notifyOnError) 
			return;
		String topMostPackage = Utils.getTopPackage();
		// only show the toast while the app itself is in the foreground
		if (!"com.heyzap.android".equals(topMostPackage)) {
			return;
		}
		try {
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(HeyzapApplication.getContext(), errorText, Toast.LENGTH_LONG);
			toast.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
