/*
 * Name and label pair for spinners; toString returns the label because list adapters such as
 * ArrayAdapter display each item's toString.
 */
package com.heyzap.android.util;

/**
 * Spinner entry: a name sent to the server and the label the spinner shows.
 */
public class SpinnerPair {
	private String name;
	private String label;

	public SpinnerPair(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return label;
	}
}
