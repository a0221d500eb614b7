package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.util.InteractRunnable;

/**
 * CacheLoaderWriter has the methods for cache load and write.
 *
 */
public interface ICacheLoaderWriter<K, V> extends InteractRunnable {

	/**
	 * Load the key
	 * @param key
	 * @return value
	 */
	public V load(K key);

	/**
	 * write a key value pair to Cache
	 * @param id
	 * @param value
	 */
	public void write(K id, V value);
	
	/**
	 * Get the previous write time
	 * @return time in milliseconds
	 */
	public long getPrevWriteTime();
	
	/**
	 * Get the last write count
	 * @return value count of last write
	 */
	public int getLastWriteCount();
}
