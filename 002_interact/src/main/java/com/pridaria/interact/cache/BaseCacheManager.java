package com.pridaria.interact.cache;

import com.pridaria.interact.util.LockManager;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This is the base cache manager class for concrete implementation of cache manager.
 * <p> It creates the concurrent map for lock manager. It also maintains a map of
 * InteractCaches for each cache managed by the instance of the cache manager.
 * Implementing class can register its managed cache into the map so that it can
 * utilize the shutdown() method in this class. Each cache manager should maintain
 * exactly one instance of ConcurrentMap<String, LockManager<? extends Object>>. This
 * map should not be returned directly to client code, and instead a method,
 * getCacheLockManager(String),  from ICacheManager interface should be
 * implemented for the client code to retrieve created LockManager.
 *
 */
public abstract class BaseCacheManager implements ICacheManager {

    private ConcurrentMap<String, LockManager<? extends Object>> _lockMgrMap
            = new ConcurrentHashMap<String, LockManager<? extends Object>>();

    /**
     * A plain HashMap with no synchronization, so registration is expected to happen while the
     * manager is being initialized, before other threads read it.
     */
    private Map<String, InteractCache<? extends Object, ? extends Serializable>> caches =
          new HashMap<String, InteractCache<? extends Object, ? extends Serializable>>();

    @Override
    public final LockManager<? extends Object> getCacheLockManager(String cacheName) {
        // A new lock manager is created on every call, even when one already exists for the name;
        // the map helper decides which instance is kept and returned, so repeat calls for one
        // cache get the same manager.
        return MiscellaneousUtils.putAndGetFromConcurrentMap(_lockMgrMap, cacheName, createLockManager(cacheName));
    }

    /**
     * Creates a lock manager. This method should be implemented to create a concrete
     * implementation of LockManager instance
     *
     * @param cacheName cache name
     *
     * @return a LockManager instance as the class level lock manager for the cache
     */
    protected abstract LockManager<? extends Object> createLockManager(String cacheName);

    protected BaseCacheManager() {
        super();
    }

    /**
     * register an InteractCache instance managed by the cache manager
     * @param cache InteractCache instance
     */
    protected void registerCache(InteractCache<? extends Object, ? extends Serializable> cache) {
        // Registration is keyed by cache name, so registering a second cache with the same name
        // replaces the first, and the replaced cache is then not shut down by shutdown().
        caches.put(cache.getName(), cache);
    }

    @Override
    public void shutdown() {
        for (Map.Entry<String, InteractCache<? extends Object, ? extends Serializable>> e : caches.entrySet()) {
            InteractCache<? extends Object, ? extends Serializable> cache = e.getValue();
            // Null values are skipped, so a missing entry never stops the remaining caches from
            // shutting down.
            if (cache != null) {
                cache.shutdown();
            }
        }
        // Lock managers hold the lock caches just shut down; a new initialize() creates new ones.
        _lockMgrMap.clear();
    }

    @Override
    public InteractCache<? extends Object, ? extends Serializable> getCache(String cacheName) {
        return caches.get(cacheName);
    }

    /**
     * @return all the caches managed by this cache manager.
     */
    protected final Collection<InteractCache<? extends Object, ? extends Serializable>> getAllCaches() {
        // Read-only view over the live map values, so later registrations show up through it and
        // callers cannot remove caches.
        return Collections.unmodifiableCollection(caches.values());
    }


}
