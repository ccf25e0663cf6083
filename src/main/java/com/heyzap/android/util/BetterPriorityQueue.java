/*
 * Priority queue of (priority, element) pairs ordered by ascending integer priority, so pop
 * returns the smallest number first: after push(a, 5) and push(b, 1), pop gives b.
 */
package com.heyzap.android.util;

import android.util.Pair;

import java.util.Comparator;
import java.util.PriorityQueue;

public class BetterPriorityQueue<E> extends PriorityQueue<Pair<Integer,E>> {
	
	private static final long serialVersionUID = 1L;

	public BetterPriorityQueue() {
		super(10, new Comparator<Pair<Integer,E>>() {
			public int compare(Pair<Integer,E> a, Pair<Integer,E> b) {
				return a.first.compareTo(b.first);
			}
		});
	}
	
	public void push(E e, int priority) {
		add(new Pair<Integer,E>(priority, e));
	}
	
	public E pop() {
		return remove().second;
	}
	
}
