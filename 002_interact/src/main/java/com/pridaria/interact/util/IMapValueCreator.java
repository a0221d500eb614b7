package com.pridaria.interact.util;

/**
 * Builds a value for a key, mostly one not yet found in a map.
 */
public interface IMapValueCreator <K, V> {

	/**
	 * Creates a new value given a key. Usually used for creating a
	 * new value when that Key is not found in the map. Caller can insert
	 * this new value back to the map or not depending usage.
	 * 
	 * @param key
	 * @return new value
	 */
	public V createValue(K key);
	
}
