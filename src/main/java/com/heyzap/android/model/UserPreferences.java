/*
 * Keeps a string map of user preferences filled from a server JSON response, with "SeenRateDialog"
 * defaulted from the locally stored "User" preferences. Reads come only from the in-memory map.
 * set updates the map, mirrors SeenRateDialog into local storage and posts each change to the
 * server.
 */
package com.heyzap.android.model;

import android.content.SharedPreferences;

import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.PrefsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UserPreferences {
    private Map<String, String> preferences = new HashMap<String, String>();

    /**
     * Server values are put after the default, so a "SeenRateDialog" key in resp overrides the
     * local flag.
     */
    public UserPreferences(JSONObject resp) {
        // Load defaults
        preferences.put("SeenRateDialog", PrefsUtils.getPrefs("User").getBoolean("SeenRateDialog", false) ? "true" : "false");

        if (resp != null) {
            // An exception ends the loop, so keys read before it are kept and later ones are
            // dropped.
            try {
                Iterator<String> iter = resp.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    preferences.put(key, resp.getString(key));
                }
            } catch (Exception e) {
                Logger.log("UserPrefernces parse exception! " + e.toString());
            }
        }
    }

    public String get(String key) {
        if (preferences.containsKey(key)) {
            return preferences.get(key);
        } else {
            return null;
        }
    }

    public void set(final String key, final String value) {
        if ("SeenRateDialog".equals(key)) {
            new PrefsUtils.AsyncEditor() {
                @Override
                public void edit(SharedPreferences.Editor e) {
                    // Boolean.parseBoolean yields true only for "true", ignoring case, so any
                    // other value, null included, stores false.
                    e.putBoolean("SeenRateDialog", Boolean.parseBoolean(value));
                }
            }.commit();
        }

        preferences.put(key, value);
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("preference", key);
        params.put("value", value);
        HeyzapRestClient.post(null, "set_user_preference", params, new HeyzapResponseHandler() {
            @Override
            public boolean suppressSpinner() {
                return true;
            }
        });
    }
}
