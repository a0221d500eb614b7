package com.pridaria.interact.cache;

import java.io.Serializable;

/**
 * This is Interact Cache interface to provide basic caching functions to cache a object hashed by its key.
 *
 */
public interface IInteractCache<K, V extends Serializable> {

    /**
     * the type of cache which controls how the cache is populated and accessed.
     */
    enum CacheType {
        /**
         * Local type cache.
         */
        Local,
        /**
         * Replicated cache.
         */
        Replicated,
        /**
         * Distributed cache.
         */
        Distributed
    }

    /**
     * Defines the action against the cache
     */
    enum CacheAction {
        /**
         * Each cache implementation interprets these actions. GET_ALL_KEYS returns a collection,
         * while the put and remove actions usually return null.
         */
        PUT, PUT_IF_ABSENT, GET_WITH_LOADER, GET, GET_SILENTLY, CLEAR, REMOVE, GET_ALL_KEYS, EVICT, EXPIRE;
    }

    /**
     * Return the cache name
     *
     * @return cache name
     */
    String getName();

    /**
     * Return the cache type
     *
     * @return cache type
     */
    CacheType getType();

    /**
     * This method performs an action against the underlying cache engine. The action is part of the enumerator set of
     * CacheAction. Depending on the actual action it would return an object resulted from that action, otherwise it
     * is usually null as meant for void return type. For example, a get(key, null) will retrieve a object stored in
     * cache. It is possible that the result object is not exactly the same type as Value. For example, a action of
     * CacheAction.GET_ALL_KEYS would return a collection type instead.
     *
     * @param action Action to be performed in the cache
     * @param key cache item key for which action will be taken
     * @param value instance of Value to be used against a cache item is performed
     */
    Object performAction(CacheAction action, K key, V value);

    /**
     * shutdown the instance of cache, release all resources and cleanup the cache.
     */
    void shutdown();

}
