package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's DialogError (the SDK is not rebuilt here): a dialog that failed
 * to load. The stand-in never raises it.
 */
public class DialogError extends Throwable {
}
