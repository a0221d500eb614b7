package com.pridaria.interact.cache.ignite;

import java.util.Date;

/**
 * Management view of one Ignite cache; counts cover only entries held on the local node.
 */
public interface IgniteCacheStatsMBean {

	/**
	 * Get the cache name
	 * @return cache name
	 */
	public String getCacheName();

	/**
	 * Get the number of elements for which the current node is primary
	 * @return number of primary elements in the cache
	 */
	public int getLocalPrimaryCount();
	
	/**
	 * Get the number of elements for which the current node is backup
	 * @return number of backup elements in the cache
	 */
	public int getLocalBackupCount();
	
	/**
	 * Get the last time of persistence
	 * @return last time of persistence as Date
	 */
	public Date getLastPersistenceTime();
	
	/**
	 * Get the last count of persisted elements
	 * @return last count of persisted elements
	 */
	public int getLastPersistedCount();
	
}
