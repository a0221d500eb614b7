/*
 * Callback contract for cache events: an updated entry, or an entry that timed out.
 */
package com.pridaria.interact.cache;

import java.io.Serializable;

/**
 * Notify on cache events. 
 *
 */
public interface CacheListener {
	public void receiveUpdate(Object key, Serializable value);
	public void receiveCacheTimeout(Object key, Serializable value);
}
