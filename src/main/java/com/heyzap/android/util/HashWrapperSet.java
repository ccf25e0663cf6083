/*
 * Presents the keys of a map supplied by the caller as a Set, so every read and write goes
 * straight to that map and changes made to the map show here. add stores true as each key's value,
 * and the bulk operations loop over the single-element methods.
 */
package com.heyzap.android.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashWrapperSet<T> extends AbstractSet<T> implements Set<T> {
	
	private Map<Object, Boolean> map;
	
	public HashWrapperSet() {
		Logger.trace("how?");
	}
	
	public HashWrapperSet(Map<Object, Boolean> m) {
		Logger.log("map", m);
		map = m;
	}
	
	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator iterator() {
		return map.keySet().iterator();
	}

	public boolean remove(Object key) {
		Logger.log("huh??", "###############");
		Logger.log("map", map);
		Boolean removed = map.remove(key);
		// Reports true only when the key was present with a true value; a key stored with false is
		// still removed but reports false.
		boolean retval = removed != null && removed;
		Logger.log("removed");
		return retval;
	}

	@Override
	public int size() {
		return map.size();
	}

	public boolean add(Object object) {
		Boolean r = map.put(object, true);
		// Returns true for a new key, false for one already present.
		return r == null;
	}

	@Override
	public boolean addAll(Collection<? extends T> keys) {
		boolean retval = false;
		for (T key : keys) {
			retval |= add(key);
		}
		return retval;
	}

	@Override
	public boolean containsAll(Collection<?> keys) {
		// An empty argument leaves retval true.
		boolean retval = true;
		for (Object key : keys) {
			retval &= contains(key);
		}
		return retval;
	}

	@Override
	public boolean removeAll(Collection<?> keys) {
		boolean retval = false;
		for (Object key : keys) {
			retval |= remove(key);
		}
		return retval;
	}

	@Override
	public boolean retainAll(Collection<?> keys) {
		List<Object> toRemove = new ArrayList<Object>();
		// Keys are copied to an array first, so removing them afterwards does not disturb
		// iteration over the live key set.
		for (Object key : map.keySet().toArray()) {
			if (!keys.contains(key)) {
				toRemove.add(key);
			}
		}
		return removeAll(toRemove);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return map.keySet().toArray(a);
	}
	
}
