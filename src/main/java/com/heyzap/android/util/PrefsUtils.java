/*
 * Shared-preference access plus boolean preference sync with the server. The default preferences
 * instance is cached, and commits can be deferred to a background post. Keys containing "notify_"
 * or "share_" are synced. pushPrefsToRemote sends all of them with a "pref_" prefix, and
 * pushPrefToRemote sends one. setManyPrefs writes server-supplied booleans locally. AsyncEditor
 * subclasses override edit to stage changes, then commit applies them off the caller's thread.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.util.Map;
import java.util.Set;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class PrefsUtils {
	
	private static SharedPreferences defaultSharedPreferences;
	/**
	 * Matched by substring with a trailing underscore, anywhere in the key.
	 */
	private static String[] syncPrefNamespaces = {"notify", "share"};
	
	public static SharedPreferences getPrefs() {
        if (defaultSharedPreferences == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(HeyzapApplication.getContext());
        }
        return defaultSharedPreferences;
	}
	
	/**
	 * Looked up on each call rather than cached.
	 */
	public static SharedPreferences getPrefs(String name) {
		return HeyzapApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	// convenience function for asynchronously committing preferences
	public static void asyncCommit(final Editor e) {
		// The commit runs later, so a read immediately after this call may still see the old
		// values.
		HeyzapApplication.postAsync(new Runnable() {
			public void run() {
				e.commit();
			}
		});
	}
	
	public static void pushPrefToRemote(String pref) {
		SharedPreferences prefs = getPrefs();
		
		HeyzapRequestParams params = new HeyzapRequestParams();
		// A key that was never set is sent as "true", the default here.
		Boolean paramBoolean = prefs.getBoolean(pref, true);
        params.put("preference", pref);
        params.put("value", String.valueOf(paramBoolean));
		
		// Both outcomes are ignored; a failed push is not retried or reported.
		HeyzapRestClient.post(HeyzapApplication.getContext(), "set_user_preference", params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// pass
			}

			@Override
			public void onFailure(Throwable e) {
				// pass
			}			
		});
	}
	
	public static void pushPrefsToRemote() {
		SharedPreferences prefs = getPrefs();
		
		HeyzapRequestParams params = new HeyzapRequestParams();
		
        // key used to denote preferences having been successfully synced w/ client
        params.put("pref_synced_with_client", String.valueOf(true));
        
        Map<String,?> keys = prefs.getAll();
        Set<String> keySet = keys.keySet();
        for(String key : keySet) {
        	// E.g. "notify_follow" is sent as "pref_notify_follow".
        	if (prefShouldBeSynced(key)) {
        		// getBoolean throws ClassCastException if a matching key holds a non-boolean,
        		// which aborts the push.
        		Boolean paramBoolean = prefs.getBoolean(key, true);
        		params.put("pref_"+key, String.valueOf(paramBoolean));
        	}
        }
        
		HeyzapRestClient.post(HeyzapApplication.getContext(), "set_user_preferences", params, new HeyzapResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// pass
			}

			@Override
			public void onFailure(Throwable e) {
				// pass
			}			
		});
	}
	
	public static void setManyPrefs(JSONObject jsonPrefs) {
        try {
        	SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // Any exception escaping the loop lands in the outer catch before the commit, so
            // nothing is written.
            JSONArray names = jsonPrefs.names();
            for (int i=0; i<names.length(); i++) {
                String k = (String) names.get(i);
                try {
                	editor.putBoolean(k, jsonPrefs.getBoolean(k));
                }
                catch (JSONException e) {
                    // A non-boolean value is logged and skipped; the other keys are still
                    // committed.
                    Logger.log("JSON value "+jsonPrefs.get(k)+" for key "+k+" is not a boolean!");
                    continue;
                }
            }
            PrefsUtils.asyncCommit(editor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Substring matching means a key like "renotify_x" also counts as synced.
	 */
	public static Boolean prefShouldBeSynced(String pref) {
		for (String namespace : syncPrefNamespaces) {
			if (pref.contains(namespace+"_")) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Holds one editor from the default or a named preferences file, created at construction.
     */
    public static class AsyncEditor {
    	private Editor editor;
    	
    	public AsyncEditor() {
    		editor = getPrefs().edit();
    	}
    	
    	public AsyncEditor(String name) {
    		editor = getPrefs(name).edit();
    	}
    	
    	/**
    	 * Empty hook; subclasses override it to put their values into the given editor.
    	 */
    	public void edit(Editor editor) {
    	}
    	
    	/**
    	 * edit runs on the caller's thread; only the commit is deferred.
    	 */
    	public void commit() {
    		edit(editor);
    		asyncCommit(editor);
    	}
    }

}
