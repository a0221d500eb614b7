package com.pridaria.interact.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list-based data cache for the custom logger.
 */
public class CustomLoggerDataCache extends BaseDataCache {

    /** The data cache. */
    private List<IConsumableMessageData> dataCache = null;

    /**
     * Return true if cache not created.
     * 
     * @return true if cache not created
     */
    protected boolean cacheNotCreated() {
        // The cache is created lazily. The list is null until createNewCache is called.
        return dataCache == null;
    }

    /**
     * Creates the new cache.
     */
    protected void createNewCache() {
        dataCache = new ArrayList<IConsumableMessageData>();
    }

    /**
     * Gets the data cache size.
     * 
     * @return the data cache size
     */
    protected int getDataCacheSize() {
        int size = 0;
        if (dataCache != null) {
            size = dataCache.size();
        }
        return size;
    }

    /**
     * Adds the data to cache.
     * 
     * @param msgData
     *            the message data
     * @param key
     *            the key used to store the message data in the cache
     */
    protected void addToDataCache(IConsumableMessageData msgData, Object key) {
        // The key is ignored. Entries are kept in insertion order and duplicates are allowed.
        dataCache.add(msgData);
    }

    /**
     * Gets the current cache data.
     * 
     * @return the current cache data
     */
    protected Collection<IConsumableMessageData> getCurrentCacheData() {
        // Returns the live list rather than a copy, and null before the cache is created.
        return dataCache;
    }

}
