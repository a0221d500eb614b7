/*
 * Groups messages by key and counts them. Each message added under a key replaces the one already
 * stored there, and its extra data is set to the number of messages added under that key so far.
 * The map is sized from config's initial capacity and load factor, and createNewCache must run
 * before the size, add or values methods use it.
 */
package com.pridaria.interact.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A data cache implementation backed by a HashMap, with message keys as the keys
 * and IConsumableMessageData objects as the values.

 */
public class StatsDataCache extends BaseDataCache
{

    /**
     * The Map we store the messages in to aggregate.
     */
    private Map<Object, IConsumableMessageData> dataCache = null;

    @Override
    protected boolean cacheNotCreated() {
        return (dataCache == null);
    }

    @Override
    protected void createNewCache() {
        dataCache = new HashMap<Object, IConsumableMessageData>(config.getInitialCapacity(),
                                                                config.getLoadFactor());
    }

    @Override
    protected int getDataCacheSize() {
        return dataCache.size();
    }

    @Override
    protected void addToDataCache(IConsumableMessageData msgData, Object key) {
        Long occurrences = null;

        if (dataCache.containsKey(key)) {
            // The stored entry's extra data is read as a Long; it holds the running count that
            // this method set on the earlier message.
            occurrences = (Long) dataCache.get(key).getExtraData();

            if (logger.isTraceEnabled()) {
                logger.trace("Cached data entry found for " + messageType + " key: " + key + ", occurrences: " + occurrences);
            }
        }
        else {
            occurrences = 0L;

            if (logger.isTraceEnabled()) {
                logger.trace("No cached data entry found for " + messageType + " key: " + key);
            }
        }

        // Example: a key already seen twice holds 2, so the third message is stored with 3; a key
        // not yet seen starts from 0 and gets 1.
        occurrences = occurrences + 1;

        msgData.setExtraData(occurrences);

        // Only the latest message for each key is kept; the earlier message data is dropped, but
        // its count carries over.
        dataCache.put(key, msgData);
    }

    @Override
    protected Collection<IConsumableMessageData> getCurrentCacheData() {
        // This is the map's live values view, so entries added later show through it.
        return dataCache.values();
    }

}
