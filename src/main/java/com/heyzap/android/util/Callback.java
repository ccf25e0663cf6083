/*
 * Generic one-method callback that receives a single value of type T.
 */
package com.heyzap.android.util;

public interface Callback<T> {
	public void call(T t);
}
