/*
 * Holds a response string together with its creation time in epoch seconds. age() reports the
 * seconds since creation, clamped to zero for a future time, and null or zero-length text counts
 * as empty.
 */
package com.heyzap.android.util;

public class CachedResponse {
	long createdAt;
	String response;
		
	public CachedResponse(String responseStr, long createdAtLong){		
		this.response = responseStr;
		createdAt = createdAtLong;
	}
	
	public long age(){
		return Math.max(0, System.currentTimeMillis() / 1000 - createdAt);
	}
	
	public String response() {
		return response;
	}
	
	public boolean isEmpty() {
		return response == null || response.length() <= 0;
	}
	
	public String toString(){
		return String.format("CachedResponse age:%d, response:%s", age(), response);
	}
	
}
