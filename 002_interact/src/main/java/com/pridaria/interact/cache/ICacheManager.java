package com.pridaria.interact.cache;

import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This is the cache manager interface for any cache provider who manages the UCIS
 * caches.
 *
 */
public interface ICacheManager {

    /**
     * These names are the keys used to look up caches and their managers, so they must match the
     * configured cache names.
     */
    final String SESSION_CACHE_NAME = "InteractCache";
    final String SESSION_LOCK_CACHE_NAME = "InteractLockCache";
    final String EVENT_PATTERN_STATE_CACHE_NAME = "PatternStateCache";
    final String EVENT_PATTERN_STATE_LOCK_CACHE_NAME = "PatternStateLockCache";

    /**
     * Initialize the caches managed by this cache manager.
     *
     * @param cacheNames set of cache names to initialize
     * @param parameters configuration properties of the cache manager
     * @throws InteractCacheException in case of any error while constructing the cache
     */
    void initialize(List<String> cacheNames, Map<String, String> parameters) throws InteractCacheException;

    /**
     * Cleanup and shutdown the cache.
     * @throws InteractCacheException
     */
    void shutdown() throws InteractCacheException;

    /**
     * Returns the cache for storing pattern state.
     * @return pattern state cache
     */
    InteractCache<IAudienceID, PatternStatesForAudience> getPatternStateCache();

    /**
     * Returns the cache for storing InteractSession instances.
     * @return session cache
     */
    InteractCache<String, InteractSession> getSessionCache();

    /**
     * @param cacheName cache name
     *
     * @return the cache from its cache manager
     */
    InteractCache<? extends Object, ? extends Serializable> getCache(String cacheName);

    /*
     * Retrieve the lock manager used by the cache manager for the given cache.
     */
    LockManager<? extends Object> getCacheLockManager(String cacheName);
}
