package com.pridaria.interact.cache.ehcache.loaderwriter;

/**
 * Callback interface for notifying Ehcache to complete the data synchronization
 * A Cache loader implementation may invoke this interface after updating/removing an entry from datastore
 *
 */
public interface ICacheInvalidator {
	/**
	 * Called after an entry is updated in datastore
	 *  the entry in ehcache must be synchronized with this update
	 * @param key
	 * @param value The value written into datastore
	 */
	public void update(Object key, Object value);
	/**
	 * called after an entry is removed from datastore
	 * The entry with key in ehcache must be removed
	 * @param key
	 */
	public void remove(Object key);
}
