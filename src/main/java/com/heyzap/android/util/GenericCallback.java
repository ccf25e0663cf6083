/*
 * Single-method callback that hands a typed result to its receiver.
 */
package com.heyzap.android.util;

public interface GenericCallback<T> {
	public void call(T result);
}
