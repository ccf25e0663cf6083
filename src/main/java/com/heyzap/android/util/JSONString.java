/*
 * Wraps a string so that toString returns it unchanged.
 */
package com.heyzap.android.util;

public class JSONString {
	private String s;
	public JSONString(String s) { this.s = s; }
	public String toString() { return s; }
}
