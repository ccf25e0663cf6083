/*
 * Disk-backed cache of server responses keyed by "url::params". Entries expire after 60*24*14 =
 * 20160 minutes, or 14 days. insert prefixes each response with its insertion time in
 * milliseconds. find splits on the first "::" only, so responses may themselves contain "::".
 */
package com.heyzap.android.util;

import android.content.Context;

import com.heyzap.android.HeyzapApplication;

public class RequestCache extends AndroidCache {
	private static RequestCache _instance = null;
	
	public static RequestCache instance() {
		return _instance == null ? new RequestCache(HeyzapApplication.getContext()) : _instance;
	}

	public RequestCache(Context context) {
		super(context);
		enableDiskCache("request_cache");
		setExpirationInMinutes(60 * 24 * 14);
	}
	
	public void insert(String url, String params, String response) {
		String val = String.format("%d::%s", System.currentTimeMillis(), response);
		put(getKey(url, params), val.getBytes());
	}
	
	public CachedResponse find(String url, String params) {
		CachedResponse response = null;
		byte[] val = get(getKey(url, params));
		if (val != null) {
			// An entry lacking the separator yields null instead of a response.
			String[] parts = new String(val).split("::", 2);
			if (parts.length >= 2) {
				response = new CachedResponse(parts[1], Long.valueOf(parts[0]));
			}
		}
		return response;
	}
	
	protected String getKey(String url, String params) {
		return String.format("%s::%s", url, params);
	}
}
