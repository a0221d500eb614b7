package com.pridaria.interact.cache;

import com.pridaria.interact.cache.IInteractCache.CacheAction;
import com.pridaria.interact.cache.IInteractCache.CacheType;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This a facade for UCIS to uniform access the cache provided by different implementation of cache manager
 * encapsulated underneath.
 *
 *
 * @param <V>    type of the entry value
 */
public final class InteractCache<K, V extends Serializable> {

    private static final InteractLogger _logger = InteractLogger.getLogger(InteractCache.class);

    private final IInteractCache<K, V> rawCache;

    public InteractCache(IInteractCache<K, V> rawCache) {
        this.rawCache = rawCache;
    }

    public String getName(){
        return rawCache.getName();
    }

    public CacheType getType(){
        return rawCache.getType();
    }

    public void shutdown(){
        rawCache.shutdown();
    }

    /**
     * Performs an action against the cache.
     *
     * @param action Action to be performed in the cache
     * @param id cache item identifier for which action will be taken
     * @param value Object to be used against a cache item is performed
     * @return whatever action returns. It is mostly defined for getting value for get action and null for put action.
     * Null may also be returned if retrieval action did not find the associated item.
     */
    private Object performAction(CacheAction action, K id, V value) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Performing " + action.name() + " in cache for " + rawCache.getName() + " key " + id);
        }

        // Capture cache perf stats
        long startTS = 0L;
        // The stats flag is read both before and after the call. If it is switched on in between,
        // startTS stays 0 and the logged time equals the current epoch milliseconds.
        if (CacheStatsBean.getInstance().isEnabled())
            startTS = System.currentTimeMillis();

        Object obj = rawCache.performAction(action, id, value);

        // Capture cache perf stats
        if (CacheStatsBean.getInstance().isEnabled()) {
            // The metric name is the cache name and action joined by '-', for example
            // "InteractCache-GET".
            CacheStatsBean.getInstance().logMetrics(rawCache.getName() + '-' + action.name(),
                    MonitoringStatElementType.CounterAndExecTime,
                    System.currentTimeMillis() - startTS);
        }
        if (_logger.isTraceEnabled()) {
            _logger.trace("Finished " + action.name() + " in cache for key " + id);
        }
        return obj;
    }

    /**
     * This method puts a cache item into cache, associating the specified value with the specified key.
     *
     * @param key    identifier of the cache item to be cached
     * @param value  instance of T to be cached
     */
    public void put(K key, V value) {
        performAction(CacheAction.PUT, key, value);
    }


    /**
     * This method puts a cache item into cache, associating the specified value with the specified key, only if
     * none exists with the co-relating key.
     *
     * @param id    identifier of the cache item to be cached
     * @param value  instance of T to be cached
     * @return the previous value associated with the specified key, or null if there was
     *         no mapping for the key.  (A null return can also indicate that the
     *         cache previously associated null with the key, if the implementation supports
     *         null values.)
     */
    public V putIfAbsent(K id, V value) {
        // Unchecked cast of whatever the implementation returns. A wrong type surfaces only at the
        // caller.
        return (V) performAction(CacheAction.PUT_IF_ABSENT, id, value);
    }

    /**
     * Returns the entry value V from the associate with key {@code key} Silently means that it
     * will return even expired elements.
     *
     * @param id    identifier of the entry to be retrieved (must not be null)
     * @return the entry value associated with {@code key}
     */
    public V getSilently(K id) {
        // Unlike get, this can return entries that have already expired.
        return (V) performAction(CacheAction.GET_SILENTLY, id, null);
    }

    /**
     * Returns the entry value V from the associate with key {@code key}
     *
     * @param key    identifier of the entry to be retrieved (must not be null)
     * @return the entry value associated with {@code key}
     */
    public V get(K key) {
        return (V) performAction(CacheAction.GET, key, null);
    }

    /**
     * Returns the entry value V from the associate with key {@code key} within the cache. If the item isn't
     * being found in the cache, this cache call involves retrieving the entry from the loader-writer to load
     * the underlying persitence data store.
     *
     * @param key    identifier of the entry to be retrieved (must not be null)
     * @return value associated with {@code key}
     */
    public V getWithLoader(K key) {
        return (V) performAction(CacheAction.GET_WITH_LOADER, key, null);
    }

    /**
     * Clears all entries in the cache. However, the cache itself is still there.
     */
    public void clear() {
        // No key or value is passed because the action applies to the whole cache.
        performAction(CacheAction.CLEAR, null, null);
    }

    /**
     * remove an entry from the cache specified the entry key
     * @param key key to be removed
     */
    public void remove(K key) {
        performAction(CacheAction.REMOVE, key, null);
    }

    /**
     * Get a collection of all keys in cache
     *
     * @return all keys
     */
    public List<K> getAllKeys() {
        Object allKeys = performAction(CacheAction.GET_ALL_KEYS, null, null);
        // A result that is not a collection, including null, becomes an empty list. Otherwise the
        // keys are copied, so the returned list is separate from the cache.
        return (allKeys instanceof Collection) ? new ArrayList<K>((Collection) allKeys) : Collections.<K>emptyList();
    }
}
