/*
 * Records named nanoTime readings in a table so that the elapsed time between start and stop can
 * be read back later. Callers may share one lazily created instance. report needs both a start and
 * a stop recorded for the same name, and returns null otherwise.
 */
package com.heyzap.android.util;

import java.util.Hashtable;

public class SimpleTimer {

    // lazily created shared instance
    private static SimpleTimer instance;

    /**
     * Keys are "start_" + name and "end_" + name, and the values are Long nanoTime readings.
     */
    private Hashtable times;

    public SimpleTimer() {
        times = new Hashtable();
    }

    public static SimpleTimer instance() {
        if (instance == null) {
            instance = new SimpleTimer();
        }

        return instance;
    }

    public void start(String name){
        long startTime = System.nanoTime();
        times.put("start_" + name, startTime);
    }

    public void stop(String name){
        // A stop without a matching start records nothing.
        if (times.containsKey("start_" + name)){
            long endTime = System.nanoTime();
            times.put("end_" + name, endTime);
        }
    }

    public Long report(String name){
        Long totalTime = null;
        if (times.containsKey("start_" + name) && times.containsKey("end_" + name)){

            long startTime = (Long)times.get("start_" + name);
            long endTime = (Long)times.get("end_" + name);

            // Difference in nanoseconds; for example, a start at 1,000 and a stop at 4,500 give
            // 3,500.
            totalTime = (endTime - startTime);
        }

        return totalTime;
    }
}
