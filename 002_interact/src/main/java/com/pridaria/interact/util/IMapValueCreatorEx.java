package com.pridaria.interact.util;

/**
 * A value creator that also normalizes the key, so keys that differ only in form (e.g. case or
 * surrounding blanks) share one map entry. The normalized key is used for the map lookup and for
 * creating the value.
 */
public interface IMapValueCreatorEx<K, V> extends IMapValueCreator<K, V> {

	/**
	 * Returns the form of the key under which the value is stored in the map.
	 */
	public K normalizeKey(K key);
}
