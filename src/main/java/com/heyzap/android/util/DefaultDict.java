package com.heyzap.android.util;

import java.util.HashMap;

/**
 * A HashMap that stores a value on a miss. A value class takes precedence over a default value.
 */
public class DefaultDict<K, V> extends HashMap<K, V> {
  private static final long serialVersionUID = 1L;
  Class<V> valueClass;
  V defaultVal;

  public DefaultDict() {
  }

  public DefaultDict(Class valueClass) {
    this.valueClass = valueClass;
  }

  public DefaultDict(V defaultVal) {
    this.defaultVal = defaultVal;
  }

  public V get(Object key, V defaultValue) {
    V returnValue = super.get(key);
    if (returnValue == null) {
      returnValue = defaultValue;
      // The same defaultVal object is stored under every missing key.
      put((K) key, returnValue);
    }
    return returnValue;
  }

  public V get(Object key) {
    V returnValue = super.get(key);
    if (returnValue == null) {
      // With neither a class nor a default, null is stored, and the key then counts as present.
      returnValue = getDefaultValue((K) key);
      put((K) key, returnValue);
    }
    return returnValue;
  }

  public V getDefaultValue(K key) {
    V instance = null;
    if (valueClass != null) {
      try {
        instance = valueClass.newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    } else if (defaultVal != null) {
      instance = defaultVal;
    }
    return instance;
  }
}
