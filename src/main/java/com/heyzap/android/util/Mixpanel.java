package com.heyzap.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.heyzap.android.model.CurrentUser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Static, process-wide event queue. Events are sent as one Base64 JSON array per POST on a single
 * background thread, when maxEventsPerRequest is reached or when the timer fires.
 */
public class Mixpanel {
	
	private static final String LOG_TAG = "Mixpanel";
	
	private static final String MIXPANEL_ENDPOINT = "http://api.mixpanel.com/track";
	
	/** Maximum Number of Events that can be queued. 
	 *  It is not TRIVIAL but it is possible for an OutofMemory error to occur.
	 *  Based on the size of the Queue, the default Android Heap size, and 
	 *  the size of the JSONObjects/Exceptions most properties might contain though
	 *  it is not very likely.
	 */
	private static final int MAX_EVENT_COUNT 				= 	500;
													
	/** If the request fails, attempt it N more times. */
	private static final int MAX_RETRY_COUNT 				=   5;	
	
	/** Number of event before a POST is done. */
	private static final int DEFAULT_MAX_EVENTS_PER_REQUEST = 	40;
	
	/** Number of milliseconds between two POSTs. */
	private static final int DEFAULT_FLUSH_RATE 			= 	60000;
	
	/** Number of milliseconds to wait between individual POSTs. */
	private static final int DEFAULT_REQUEST_DELAY 			=   0;
	
	
	/** Number of Events required to be queued before a POST. */
	private static int maxEventsPerRequest 			= 	DEFAULT_MAX_EVENTS_PER_REQUEST;
	
	/** Number of milliseconds between POSTs. */
	private static int flushRate 					= 	DEFAULT_FLUSH_RATE;
	
	/** Number of milliseconds to wait between individual POSTs. */
	private static int requestDelay 				= 	DEFAULT_REQUEST_DELAY;
	
	/* 
	 * 3 properties that we can set on all of our events.
	 */
	private static String 			deviceId 			= "unknown";
	private static String 			packageName 		= "unknown";
	private static String 			versionName 		= "unknown";

	/* 
	 * 3 More properties but these won't change during Activity Cycles (at the moment). 
	 */
	private static String 			phoneCarrier		=	Build.BRAND;
	/**
	 * Read once when the class loads.
	 */
	private static String			phoneModel			= 	Build.MODEL;
	private static String 			androidVersion		=	Build.VERSION.RELEASE;
	
	/** A Queue of events to register. */
	private static LinkedList<JSONObject> 	eventQueue 	= 	new LinkedList<JSONObject>();
		
	/** An ExecutorService both organizes and allows for flushes
	 * to be done in the background. */
	private static ExecutorService 			requestThread 	= 	Executors.newSingleThreadExecutor();
	
	/** Periodically flushes the event queue at the flush rate. */
	private static Timer 					timer;
													

	/** Mixpanel token used to register events. */
	private static String 					apiKey;						



	/**
	 * Register the MixPanel service with default parameters.
	 * 
	 * @param context
	 *            The application context you are tracking.
	 * @param apiKey
	 *            Mixpanel token used to register events.
	 */
	public static void register(Context context, String apiKey) {
		init(context, apiKey);
	}

	/**
	 * Register the MixPanel service with custom parameters.
	 * 
	 * @param context
	 *            The application context you are tracking.
	 * @param apiKey
	 *            Mixpanel token used to register events.
	 * @param pMaxEventsPerRequest
	 *            Maximum number of events that must be queued before they are
	 *            sent to the Mixpanel servers as a single batch.
	 * @param pFlushRate
	 *            Minimum number of milliseconds between sending POST requests
	 *            to the Mixpanel servers.
	 * @param pRequestDelay
	 *            Minimum number of milliseconds between sending successive POST
	 *            requests to the Mixpanel servers.
	 */
	public static void register(Context context, String apiKey, int pMaxEventsPerRequest, int pFlushRate, int pRequestDelay) {
		Log.d(LOG_TAG, "Registered and ready to handle events.");
		// Set before init, so the timer that init starts uses the new flush rate.
		maxEventsPerRequest = pMaxEventsPerRequest;
		flushRate = pFlushRate;
		requestDelay = pRequestDelay;
		init(context, apiKey);
	}

	/**
	 * Sets the maximum number of events that the library will cache before it
	 * sends them to the Mixpanel servers. The default for this setting is 40.
	 * 
	 * Note that a lower value means that there will be more frequent network
	 * usage -- depending on the frequency (and size) of your events, likely marginal issues. 
	 * 
	 * Higher values mean more data lost if the application ends while events
	 * are still in the queue, and also more lag in realtime analytics.
	 */
	public static void setMaxEventsPerRequest(int limit) {
		maxEventsPerRequest = limit;
		// Lowering the limit below the current queue size sends the queue at once.
		if(eventQueue.size() >= maxEventsPerRequest) {
			flush();
		}
	}

	/**
	 * Sets the number of milliseconds between two requests being sent out.
	 * Default behavior is 60000 (1 minute).
	 * 
	 * @param rate Rate between requests in milliseconds.
	 */
	public static void setFlushRate(int rate) {
		flushRate = rate;
		// Only one timer runs at a time; calling register again replaces it.
		if(timer != null) {
			timer.cancel();
		}
		// A rate of zero or less turns off periodic flushes. The first delay is 0, so a flush also
		// runs right away.
		if(flushRate > 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					flush();
			}}, 0, flushRate);
		}
	}
	
	/** 
	 * Sets the number of milliseconds to wait after each flush request.
	 */
	public static void setRequestDelay(int delay) {
		requestDelay = delay;
	}

	/**
	 * Records an event with Mixpanel and assigned event properties.
	 * 
	 * @param event
	 *            The event name to assign to this event.
	 */
	public static void trackEvent(String event) {
		trackEvent(event, null);
	}

	/**
	 * Records an event with Mixpanel and assigned event properties.
	 * 
	 * @param event
	 *            The event name to assign to this event.
	 * @param properties
	 *            A hashmap of string/string key-value pairs to map to the passed
	 *            in event. These properties are ignored if null is passed in.
	 */
	public static synchronized void trackEvent(String event, AbstractMap<String, String> properties) {
		// The token goes into every event, so register must come first.
		if (apiKey == null) {
			throw new RuntimeException("You must call Mixpanel.register before calling trackEvent");
		}
		Log.d(LOG_TAG, "Tracking " + event + " event.");

		// Events that arrive while the queue holds more than MAX_EVENT_COUNT are dropped silently.
		// Because the test is ">", the queue can reach 501.
		if(eventQueue.size() > MAX_EVENT_COUNT) {
			return;
		}
		
		try {
			JSONObject jsonEvent = new JSONObject();
			jsonEvent.put("event", event);
			jsonEvent.put("properties", buildPropertyObject(properties));

			eventQueue.offer(jsonEvent);
			if (eventQueue.size() >= maxEventsPerRequest) {
				flush();
			}
		} catch (JSONException e) {}
		 catch (OutOfMemoryError e) {
			 eventQueue.clear();
			 requestThread.shutdownNow();
			 requestThread = Executors.newSingleThreadExecutor();
		 }
	}

	/**
	 * Initiate an HTTP POST and flush all the events to the Mixpanel servers.
	 */
	public static synchronized void flush() {
		if (eventQueue.isEmpty()) {
			return;
		}

		JSONArray eventArray = new JSONArray(); 
		// The queue is drained under the lock, so events tracked later go into the next batch.
		while (!eventQueue.isEmpty()) {
			eventArray.put(eventQueue.poll());
		}

		final String encodedPayload = Base64.encodeToString(eventArray.toString().getBytes(), 0);

		Uri.Builder builder = new Uri.Builder();
		// The Uri builder percent-encodes the Base64 characters '+', '/' and '=' for the form body
		// "data=...".
		builder.appendQueryParameter("data", encodedPayload);
		final String postData = builder.build().getEncodedQuery();

		Log.d(LOG_TAG, "Flushing events.");
		requestThread.execute(new Runnable() {
			public void run() {
				// Send once, then retry up to MAX_RETRY_COUNT times
				for (int retryCount = 0; !sendEventsToMixpanel(postData) && retryCount < MAX_RETRY_COUNT; retryCount++) {
				}
				
				try {
					// Runs on the single request thread, so this pause delays the next queued
					// POST.
					Thread.sleep(requestDelay);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	private static synchronized void init(Context context, String pApiKey) {
		apiKey = pApiKey;

		try {
			String product = android.os.Build.PRODUCT;
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (product != null && androidId != null) {
				// For example, "foo" and "abc" give "foo_abc". deviceId stays "unknown" if either
				// value is null or the lookup throws.
				deviceId = product + "_" + androidId;
			}
		} catch (Exception ex) {}

		try {
			packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			if (pi.versionName != null) {
				versionName = pi.versionName;
			}
		} catch (Exception ex) { }

		// Starts or restarts the periodic timer.
		setFlushRate(flushRate);
	}
	
	private static boolean sendEventsToMixpanel(String postData) {
		boolean sent = false;
		try {
			URL url = new URL(MIXPANEL_ENDPOINT);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			try {
				urlConn.setDoOutput(true);
				OutputStreamWriter bodyWriter = new OutputStreamWriter(urlConn.getOutputStream());
				bodyWriter.write(postData);
				bodyWriter.flush();
				bodyWriter.close();
				// Forces the request to complete. Any HTTP status counts as sent; only IOException
				// causes a retry.
				urlConn.getResponseCode();
				sent = true;
				Log.d(LOG_TAG, "Sent events to server.");
			} catch (IOException e) {
				// Mixpanel could not be reached
			} finally {
				urlConn.disconnect();
			}
		} catch (IOException e) {
			// Connection could not be opened
		}
		return sent;
	}

	private static JSONObject buildPropertyObject(AbstractMap<String, String> eventProperties) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", apiKey);
			// Whole seconds as a string; for example, 5999 ms gives "5".
			jsonObject.put("time", String.valueOf(System.currentTimeMillis() / 1000));
			jsonObject.put("distinct_id", deviceId);
			jsonObject.put("carrier", phoneCarrier);
			jsonObject.put("model", phoneModel);
			jsonObject.put("version", androidVersion);
			jsonObject.put("package_name", packageName);
			jsonObject.put("package_version", versionName);
			jsonObject.put("registered", CurrentUser.isRegistered());
			if (Utils.isAmazonFire()) {
				jsonObject.put("on_fire", true);
			}
		} catch (JSONException e) {}

		if (eventProperties != null) {
			// Caller properties are added last, so they replace defaults with the same key, such
			// as "token".
			for (Map.Entry<String, String> entry : eventProperties.entrySet()) {
				try {
					jsonObject.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
				}
			}
		}
		return jsonObject;
	}
}
