package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's FacebookError (the SDK is not rebuilt here): an error that the
 * service reported.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}

	/**
	 * Type and code are dropped, unlike the SDK's FacebookError, which keeps them.
	 */
	public FacebookError(String message, String type, int code) {
		super(message);
	}
}
