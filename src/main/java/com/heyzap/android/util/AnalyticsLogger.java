/*
 * Batches analytics events in memory and posts them to a tracking endpoint. trackEvent builds one
 * JSON object per event with device, app and user properties and queues it. flush runs from the
 * timer started by init, or when the queue reaches maxEventsPerRequest; it drains the whole queue
 * into one Base64 JSON array and posts it on a single background thread. register must run first,
 * since trackEvent throws while apiKey is null. The server's reply can stop sending for the rest
 * of the process or retune flush rate, batch size and request delay.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.User;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class AnalyticsLogger {

    private static final String LOG_TAG = "Mixpanel";

    private static final String MIXPANEL_ENDPOINT = "http://tracking.example/in_game_api/tracking/mixpanel_compat";
    private static final int MAX_EVENT_COUNT = 500;
    /**
     * Zero means each batch is attempted once and dropped if that attempt fails.
     */
    private static final int MAX_RETRY_COUNT = 0;

    private static final int DEFAULT_MAX_EVENTS_PER_REQUEST = 40;
    private static final int DEFAULT_FLUSH_RATE = 60000;
    private static final int DEFAULT_REQUEST_DELAY = 0;

    private static int maxEventsPerRequest = DEFAULT_MAX_EVENTS_PER_REQUEST;
    private static int flushRate = DEFAULT_FLUSH_RATE;
    private static int requestDelay = DEFAULT_REQUEST_DELAY;

    private static String apiKey;
    private static String deviceId = "unknown";
    private static String packageName = "unknown";
    private static String versionName = "unknown";
    private static String phoneCarrier = android.os.Build.BRAND;
    private static String phoneModel = android.os.Build.MODEL;
    private static String androidVersion = android.os.Build.VERSION.RELEASE;

    private static Timer timer;
    /**
     * Filled by trackEvent and drained only inside the class-synchronized flush, by caller threads
     * and the timer thread alike.
     */
    private static LinkedList<JSONObject> eventQueue = new LinkedList<JSONObject>();
    /**
     * A single worker sends posts one at a time in flush order. requestDelay sleeps on this
     * thread, which spaces batches apart.
     */
    private static ExecutorService requestThread = Executors.newSingleThreadExecutor();
    /**
     * Cleared by a server reply. Once false, sends report success without any network call, so
     * later flushed batches are discarded.
     */
    private static boolean enabled = true;

    /**
     * Registers your client code with the Mixpanel API. This must be called
     * before any events are sent to the API, so Mixpanel knows which app and
     * customer to attribute the events to.
     */
    public static void register(Context context, String apiKey) {
        init(context, apiKey);
    }

    /**
     * Registers your client code with the Mixpanel API. This must be called
     * before any events are sent to the API, so Mixpanel knows which app and
     * customer to attribute the events to.
     *
     * This variant of register allows for some runtime configurations related
     * to when and how often events are flushed to the API. You may tweak
     * these parameters to suit the needs of your application.
     *
     * @param pMaxEventsPerRequest Number of events per request.
     * @param pFlushRate Time, in millisecond, between attempts to upload events to the Mixpanel API.
     * @param pRequestDelay Delay between when each request is sent.
     */
    public static void register(Context context, String apiKey, int pMaxEventsPerRequest, int pFlushRate, int pRequestDelay) {
        Log.d(LOG_TAG, "Registered and ready to handle events.");
        maxEventsPerRequest = pMaxEventsPerRequest;
        flushRate = pFlushRate;
        requestDelay = pRequestDelay;

        init(context, apiKey);
    }

    /**
     * Sets the maximum number of events included in each request. Default is 40.
     */
    public static void setMaxEventsPerRequest(int limit) {
        maxEventsPerRequest = limit;
        // Lowering the limit to the current queue size or below flushes right away instead of
        // waiting for the next event or timer tick.
        if (eventQueue.size() >= maxEventsPerRequest) {
            flush();
        }
    }

    /**
     * Sets the time, in millisecond, between attempts to upload events to the Mixpanel API.
     */
    public static void setFlushRate(int rate) {
        flushRate = rate;
        if (timer != null) {
            timer.cancel();
        }
        // The timer's first run has delay 0, so changing the rate also flushes at once. A rate of
        // 0 or less leaves no timer, and events then go out only when the batch limit is reached.
        if (flushRate > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flush();
                }
            }, 0, flushRate);
        }
    }

    /**
     * Sets the delay between each request sent.
     */
    public static void setRequestDelay(int delay) {
        requestDelay = delay;
    }

    /**
     * Sends a event with no meta data to the Mixpanel API.
     */
    public static void trackEvent(String event) {
        trackEvent(event, null);
    }

    /**
     * Sends a event to the Mixpanel API. Optionally includes a set of event properties.
     */
    public static synchronized void trackEvent(String event, AbstractMap<String, String> properties) {
        if (apiKey == null) {
            throw new RuntimeException("You must call Mixpanel.register before calling trackEvent");
        }

        Log.d(LOG_TAG, "Tracking " + event + " event.");

        // Checked before adding, so the queue can reach 501 entries: at 500 the event is still
        // added, at 501 it is dropped. This only matters when maxEventsPerRequest is above 500,
        // since smaller limits flush first.
        if (eventQueue.size() > MAX_EVENT_COUNT) {
            return;
        }

        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("event", event);
            eventObj.put("properties", buildPropertyObject(properties));
            eventQueue.offer(eventObj);

            if (eventQueue.size() >= maxEventsPerRequest) {
                flush();
            }
        } catch (JSONException e) {
        } catch (OutOfMemoryError e) {
            // On memory exhaustion the queued events are dropped, and shutdownNow discards batches
            // still waiting on the worker. A fresh executor takes over so later flushes still run.
            eventQueue.clear();

            // shut down the old queue and start a new one
            requestThread.shutdownNow();
            requestThread = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Flushes all events to the Mixpanel API. This is handled automatically
     * and periodically on a background thread, so you should'nt have to call this.
     */
    public static synchronized void flush() {
        if (eventQueue.isEmpty()) {
            return;
        }

        JSONArray eventArray = new JSONArray();
        while (!eventQueue.isEmpty()) {
            // Draining holds the class lock, so events tracked meanwhile wait and land in the next
            // batch.
            eventArray.put(eventQueue.poll());
        }

        // Flag 0 is Base64.DEFAULT, which can insert line breaks. appendQueryParameter
        // percent-encodes those along with '+', '/' and '=', and getEncodedQuery returns the body
        // as data=<encoded>.
        String encodedPayload = Base64.encodeToString(eventArray.toString().getBytes(), 0);

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("data", encodedPayload);
        final String postData = builder.build().getEncodedQuery();

        Log.d(LOG_TAG, "Flushing events.");

        requestThread.execute(new Runnable() {
            public void run() {
                // Always sends once, then retries up to MAX_RETRY_COUNT times
                int retries = 0;
                while (!sendEventsToLogger(postData) && retries < MAX_RETRY_COUNT) {
                    retries++;
                }

                try {
                    // Sleeping on the single worker delays the next queued batch by requestDelay
                    // ms. The default of 0 adds no gap.
                    Thread.sleep(requestDelay);
                } catch (InterruptedException e) {}
            }
        });
    }

    private static synchronized void init(Context context, String pApiKey) {
        apiKey = pApiKey;

        try {
            final String product = android.os.Build.PRODUCT;
            // deviceId becomes PRODUCT_ANDROID_ID only when both values are available. Any failure
            // keeps the earlier value, "unknown" by default.
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (product != null && androidId != null) {
                deviceId = product + "_" + androidId;
            }
        } catch (Exception e) {
        }

        try {
            packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi.versionName != null) {
                versionName = pi.versionName;
            }
        } catch (Exception e) {
        }

        // Starts or restarts the periodic flush at the current rate. Calling register again
        // replaces the old timer rather than adding a second one.
        setFlushRate(flushRate);
    }

    private static boolean sendEventsToLogger(String postData) {
        boolean success = false;
        // Reporting success here stops the retry loop, so the batch is dropped without a request.
        if (!enabled) {
            return true;
        }

        try {
            URL url = new URL(MIXPANEL_ENDPOINT);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(postData);
                out.flush();
                out.close();
                // Reading the response code completes the request. success is set after this point
                // even when the body cannot be read or parsed, because those errors are caught
                // inside.
                connection.getResponseCode();
                try {
                    String result = StringUtils.fromInputStream(connection.getInputStream());
                    Logger.log("track event response", result);
                    JSONObject jobj = new JSONObject(result);
                    // These keys are server controls. "disable" stops all later sends. The set_
                    // keys call the same public setters from the worker thread, so a new flush
                    // rate also triggers an immediate flush.
                    if (jobj.optBoolean("disable")) {
                        enabled = false;
                        Logger.log("disabling mixpanel events");
                    }

                    if (jobj.has("set_flush_rate")) {
                        setFlushRate(jobj.getInt("set_flush_rate"));
                    }
                    if (jobj.has("set_max_events_per_request")) {
                        setMaxEventsPerRequest(jobj.getInt("set_max_events_per_request"));
                    }
                    if (jobj.has("set_request_delay")) {
                        setRequestDelay(jobj.getInt("set_request_delay"));
                    }
                    Logger.log(jobj);
                } catch(IOException e) {
                    e.printStackTrace();
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                success = true;
                Log.d(LOG_TAG, "Sent events to server.");
            } catch(IOException e) {
            } finally {
                connection.disconnect();
            }
        } catch(IOException e) {
        }
        // False only when opening the connection, writing the body or reading the status fails.
        return success;
    }

    private static JSONObject buildPropertyObject(AbstractMap<String, String> eventProperties) {
        JSONObject jsonObject = new JSONObject();

        // If any standard put fails, the remaining standard keys are skipped, but caller
        // properties below are still added.
        try {
            jsonObject.put("token", apiKey);
            // Seconds since the epoch, stored as a string.
            jsonObject.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            jsonObject.put("device_id", deviceId);
            jsonObject.put("carrier", phoneCarrier);
            jsonObject.put("android_model", phoneModel);
            jsonObject.put("android_version", androidVersion);
            jsonObject.put("package_name", packageName);
            jsonObject.put("package_version", versionName);
            jsonObject.put("platform", "android");
            jsonObject.put("registered", CurrentUser.isRegistered());
            jsonObject.put("telephony_device_id", Utils.getTelephonyDeviceId());
            Locale currentLocale = Locale.getDefault();
            jsonObject.put("locale_country_code", currentLocale.getISO3Country());
            jsonObject.put("language_code", currentLocale.getISO3Language());

            if (Utils.isDev()) {
                jsonObject.put("is_dev", "true");
            }

            User u = CurrentUser.get();
            if (u != null) {
                jsonObject.put("username", u.getUsername());
            }

            if (Utils.isAmazonFire()) {

                jsonObject.put("on_fire", true);
            }

        } catch (JSONException e) {
            // Do nothing
        }

        // Caller properties go in after the standard ones, so a caller key such as "time" or
        // "token" replaces the built-in value.
        if (eventProperties != null) {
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
