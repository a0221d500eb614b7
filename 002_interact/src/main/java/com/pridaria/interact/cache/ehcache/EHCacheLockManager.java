package com.pridaria.interact.cache.ehcache;

import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.io.Serializable;

/**
 * EHCache based implementation of {@link com.pridaria.interact.util.LockManager}
 *
 */
public class EHCacheLockManager<K> extends LockManager<K> {


    private volatile InteractCache<K, LockHolder> lockCache;

    /**
     * Static factory method to create a lock manager backed by the given lock cache.
     * @param targetName
     * @param lockCache
     * @return The created lock manager.
     */
    public static <K extends Serializable> LockManager<K> createInstance(String targetName, InteractCache<K, LockHolder> lockCache){

        LockManager<K> lm = new EHCacheLockManager<K>(targetName, lockCache);
        return lm;
    }

    /**
     * Create a manager for the specified target using the specified lock cache
     *
     */
    private EHCacheLockManager(String targetName, InteractCache<K, LockHolder> initialLockCache){

        super(targetName);
        this.lockCache = initialLockCache;
    }


	/**
	 * putIfAbsent returns the holder already stored, or the new one when the key was free, so
	 * identity with newHolder means this caller won. The call does not wait, and timeout is not
	 * used here.
	 */
	@Override
	protected boolean getLock(K key, LockHolder newHolder, long timeout) {
		LockHolder holderInCache = lockCache.putIfAbsent(key, newHolder);
		return holderInCache == newHolder;
	}

	@Override
	protected void releaseLock(K key, LockHolder lock) {
		// The entry is removed whatever holder it belongs to; the lock argument is not compared.
		Object existingLock = lockCache.get(key);
		if (existingLock != null) {
			lockCache.remove(key);
		}
	}
}
