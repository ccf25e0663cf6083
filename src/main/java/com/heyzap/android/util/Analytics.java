/*
 * Adds user and screen context to analytics events, then hands them to AnalyticsLogger.trackEvent.
 * Every event records the previous and current activity names and the event sent before it. The
 * first ten qualifying events after onInitialRegistration are also sent as numbered post-register
 * milestones. Other variants add a per-device sample gate, per-event throttling with a call count,
 * and a logged-in suffix. The methods that touch shared state are synchronized on the class.
 */
package com.heyzap.android.util;

import android.content.Context;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.model.CurrentUser;

import java.util.HashMap;

public class Analytics {
    public static boolean isFirstTimeUser = true;

    static long registeredAt;
    static boolean justRegistered = false;
    static int registeredEventCount = 0;
    /**
     * Per-event last send time, defaulting to 0 so that the first throttled call for an event
     * always passes the interval check.
     */
    static DefaultDict<String, Long> lastSentMap = new DefaultDict<String, Long>(0l);
    static DefaultDict<String, Integer> frequencySinceLastSentMap = new DefaultDict<String, Integer>(0);

    static {
        String deviceId = Utils.getDeviceId();
        if (deviceId != null) {
            deviceIdHash = Math.abs(deviceId.hashCode());
        }
    }

    static int deviceIdHash;
    private static String previousAnalyticsEvent;

    public synchronized static void event(String event) {
        event(event, null);
    }

    /**
     * Tracks the event only on a fixed share of devices.
     * @param sampleRate what % to track this event, 1-100
     */
    public synchronized static void eventDeviceLimited(int sampleRate, String event, HashMap<String, String> props) {
        // The hash mod 100 falls in 0-99, so a given device is always in or always out. A hash of
        // 1234567 gives 67: it is tracked at rate 70 but not at 50, and sent under the name
        // "event-70%".
        if((deviceIdHash %100) < sampleRate ) {
            AnalyticsLogger.trackEvent(event + "-" + String.valueOf(sampleRate) + "%", props);
        }
    }

    public static void onInitialRegistration() {
        justRegistered = true;
        registeredEventCount = 0;
        registeredAt = System.currentTimeMillis();
    }

    public synchronized static void event(String event, HashMap<String, String> props) {
        // The caller's map is filled in place, so the keys added below remain in it after the
        // call.
        if (props == null) props = new HashMap<String, String>();

        if (CurrentUser.isRegistered()) {
            props.put("mp_name_tag", CurrentUser.get().getUsername());
        }

        // Log events that happened just prior to the current one
        props.put("source-activity", HeyzapActivity.getPreviousActivityAnalyticsName());
        props.put("current-activity", HeyzapActivity.getCurrentActivityAnalyticsName());
        if (previousAnalyticsEvent != null) {
            props.put("previous-analytics", previousAnalyticsEvent);
        }
        // Updated before sending, so the next event reports this one as previous-analytics.
        previousAnalyticsEvent = event;

        Logger.log("mixpanel event", event, props);

        String activity = HeyzapActivity.getCurrentActivityAnalyticsName();

        // 10 since registration milestones
        if (justRegistered
                && registeredEventCount < 10
                // Exclude certain activities
                && activity != null
                && !(activity.equals("AddGamesActivity"))
                && !(activity.equals("AddUsersActivity"))
                && !(activity.equals("LoginSignupSplash"))) {
            registeredEventCount += 1;
            props.put("event_name", event);
            long timeSinceRegistration = (System.currentTimeMillis() - registeredAt) / 1000;
            // Rounds down to a power of ten. 345 s gives log10 2.53, truncated to 2, so 100. 0 s
            // gives log10 of negative infinity, which casts to Integer.MIN_VALUE, and pow then
            // yields 0.
            long timeSinceRegistration10 = (int) Math.pow(10, (int) Math.log10(timeSinceRegistration));
            props.put("time_since_registration", String.valueOf(timeSinceRegistration));
            props.put("time_since_registration_10", String.valueOf(timeSinceRegistration10));
            Logger.log("logging post-register-event", event, props);
            AnalyticsLogger.trackEvent(String.format("post-register-event-%d", registeredEventCount), props);
        }

        AnalyticsLogger.trackEvent(event, props);
    }

    /**
     * Sends the event at most once per interval (ms), with the number of calls since it was last sent.
     */
    public synchronized static void event(String event, HashMap<String, String> props, int interval) {
        // The counter grows on every call. With interval 60000, the first call sends frequency 1.
        // A call 10 s later only counts. A call at 70 s sends frequency 2 and resets the count to
        // 0.
        frequencySinceLastSentMap.put(event, frequencySinceLastSentMap.get(event) + 1);
        long now = System.currentTimeMillis();
        if (now - lastSentMap.get(event) < interval) return;
        if (props == null) props = new HashMap<String, String>();
        props.put("frequency", String.valueOf(frequencySinceLastSentMap.get(event)));
        lastSentMap.put(event, now);
        frequencySinceLastSentMap.put(event, 0);
        event(event, props);
    }

    public synchronized static void eventWithUserState(String event) {
        eventWithUserState(event, null);
    }

    public synchronized static void eventWithUserState(String event, HashMap<String, String> props) {
        String formattedEvent;
        if (CurrentUser.isRegistered()) {
            formattedEvent = event + "-loggedin";
        } else {
            formattedEvent = event + "-not-loggedin";
        }

        event(formattedEvent, props);
    }

    public synchronized static void firstTimeUserActivity(Context context) {
        if (isFirstTimeUser) {
            Utils.checkUpgradeDialog(context);
            isFirstTimeUser = false;
            final String className = Utils.getClassName(context);
            Runnable analRunnable = new Runnable() {
                public void run() {
                    if (!CurrentUser.isRegistered()) {
                        HashMap<String, String> props = new HashMap<String, String>();
                        props.put("activity", className);
                        event("first-activity-loaded", props);
                    }
                }
            };

            // The isFirstTimeUser flag limits this to the first call in the process. The runnable
            // sends only while no user is registered.
            Utils.runOnlyOnce("first-activity-loaded", analRunnable);
        }
    }
}
