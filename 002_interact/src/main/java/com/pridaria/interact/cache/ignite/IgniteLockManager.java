/*
 * Implements LockManager locks as entries in a shared cache. Taking a lock stores a LockHolder
 * under the key if none is there, and releasing deletes the entry.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.io.Serializable;

public class IgniteLockManager<K> extends LockManager<K> {
	private static final InteractLogger _logger = InteractLogger.getLogger(IgniteLockManager.class);
	private volatile InteractCache<K, LockHolder> lockCache;
	
	
	//Factory method
	public static <K extends Serializable> LockManager<K> createInstance(String targetName, InteractCache<K, LockHolder> lockCache)
	{
		LockManager<K> instance = new IgniteLockManager<K>(targetName, lockCache);
		return instance;
	}
	
	private IgniteLockManager(String targetName, InteractCache<K, LockHolder> lockCache) {
		super(targetName);
		this.lockCache = lockCache;
	}

	@Override
	protected boolean getLock(K key, LockHolder newHolder, long timeout) {
		//timeout is not used
		LockHolder holderInCache = lockCache.putIfAbsent(key, newHolder);
		boolean locked = holderInCache == newHolder; //same instance of LockHolder
		if (_logger.isTraceEnabled()) {
			_logger.trace("Locked for " + key + " in cache " + lockCache.getName() + "? " + locked);
		}
		return locked;
	}

	@Override
	protected void releaseLock(K key, LockHolder holder) {
		// The holder argument is not compared; whatever entry is present for the key is removed.
		Object obj = lockCache.get(key);
		if (_logger.isTraceEnabled()) {
			_logger.trace("Releasing lock for " + key + " in cache " + lockCache.getName() + "? " + (obj != null));
		}
		if (obj != null) {
			lockCache.remove(key);
		}
	}

}
