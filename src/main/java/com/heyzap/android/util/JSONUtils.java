/*
 * Structural equality and hashing for org.json.heyzap objects and arrays. omniEquals and omniHash
 * dispatch on type and recurse through jsonEquals and jsonHash for nested values. Any other value
 * uses equals and hashCode. Hashes are sums of value hashes, which ignores keys and order, so
 * equal structures always hash equal.
 */
package com.heyzap.android.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONObject;

public class JSONUtils {

	public static boolean omniEquals(Object a, Object b) {
		/* compare to objects to see if they're equal
		 * if they are both MY json objects, compare them w/ jsonEquals
		 */
		if (a == null && b == null) {
			// both are null, so they're equal
			return true;
		}
		if (a == null || b == null) {
			// one is null but the other isn't, so they aren't equal
			return false;
		}
		// Mixed types, such as a JSONObject compared with a String, fall through to equals.
		if (a instanceof JSONObject &&
			b instanceof JSONObject) {
			// both are MY json objects, so use MY equality rules
			return jsonEquals((JSONObject)a, (JSONObject)b);
		}
		else if (a instanceof JSONArray &&
				 b instanceof JSONArray) {
			// both are MY json objects, so use MY equality rules
			return jsonEquals((JSONArray)a, (JSONArray)b);
		}
		else {
			// compare with .equals
			return a.equals(b);
		}
	}

	public static boolean jsonEquals(JSONObject a, JSONObject b) {
		/*
		 * we need a function to do real comparison. alas, JSONObject.equals isn't.
		 * the default logic is equals iff same reference.
		 * I'm of the opinion that if two JSONObjects have the same key-value pairs, then they are functionally identical,
		 * and we should treat them as identical (and thus equal).
		 */
		if (a == null && b == null) {
			// both are null, so they're equal
			return true;
		}
		if (a == null || b == null) {
			// one is null but the other isn't, so they aren't equal
			return false;
		}

		// Keys of a are collected first, and each key of b is removed once its value matches. Keys
		// left over exist only in a; e.g. a={x:1,y:2} and b={x:1} leave {y} and return false.
		Set<String> aKeys = new HashSet<String>();
		Iterator<String> ai = a.keys();
		while (ai.hasNext()) {
			aKeys.add(ai.next());
		}

		Iterator<String> bi = b.keys();
		while (bi.hasNext()) {
			String k = bi.next();
			if (!aKeys.contains(k)) {
				// key only exists in B, so not equal
				return false;
			}
			else if (!omniEquals(a.opt(k), b.opt(k))) {
				// values aren't equal (based on my funky rules, see omniEquals above), so not equal
				return false;
			}
			else {
				aKeys.remove(k);
			}
		}
		return aKeys.isEmpty();
	}

	public static boolean jsonEquals(JSONArray a, JSONArray b) {
		/* used for comparing JSONArrays
		 * iterates over the values and compares them using omniEquals
		 */
		if (a == null && b == null) {
			// both are null, so they're equal
			return true;
		}
		if (a == null || b == null) {
			// one is null but the other isn't, so they aren't equal
			return false;
		}

		if (a.length() != b.length()) {
			// arrays are different lengths, so not equal
			return false;
		}

		// Order matters: [1,2] and [2,1] compare unequal even though they hash the same.
		for (int i=0; i<a.length(); i++) {
			if (!omniEquals(a.opt(i), b.opt(i))) {
				// value at this index is different, so not equal
				return false;
			}
		}

		// length is the same and values are the same, so equal
		return true;
	}

	public static int omniHash(Object a) {
		if (a == null) {
			return 0;
		}
		if (a instanceof JSONObject) {
			return jsonHash((JSONObject)a);
		}
		if (a instanceof JSONArray) {
			return jsonHash((JSONArray)a);
		}
		return a.hashCode();
	}

	public static int jsonHash(JSONObject a) {
		/*
		 * recursively hash JSONObject.
		 */
		int out = 0;

		if (a != null) {
			Iterator<String> keys = a.keys();
			while (keys.hasNext()) {
				// Only values are summed, so {a:1} and {b:1} share a hash; int overflow simply
				// wraps.
				out += omniHash(a.opt(keys.next()));
			}
		}

		return out;
	}

	public static int jsonHash(JSONArray a) {
		/*
		 * recursively hash JSONArray.
		 */
		int out = 0;

		if (a != null) {
			for (int i=0; i<a.length(); i++) {
				// The sum ignores order, so arrays with the same elements in any order hash equal.
				out += omniHash(a.opt(i));
			}
		}

		return out;
	}

}
