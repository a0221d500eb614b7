/*
 * Wraps an access-ordered LinkedHashMap, guarded by synchronizing on that map, so that each read
 * or write moves the entry to the most recent position and the least recently used entry is
 * dropped once the size goes past capacity. Null keys, and for put also null values, are logged at
 * info level and ignored instead of reaching the map.
 */
package com.pridaria.interact.util;

import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized, size-bounded map that evicts the least recently accessed entry.
 *
 * @param <K>
 * @param <V>
 */
public class LRUMap<K,V> implements Serializable {

    private static final long serialVersionUID = -1384596368225220258L;

    private static final InteractLogger   _logger  = InteractLogger.getLogger( LRUMap.class.getName() );

    private final LinkedHashMap<K, V>   rawMap;
    private final int capacity;

    public LRUMap(final int capacity) {
        this.capacity  = capacity;

        // The third argument turns on access order, and removeEldestEntry runs after each
        // insertion: with capacity 2, putting a and b, reading a, then putting c gives size 3,
        // which is more than 2, so b (the eldest by access) is evicted.
        rawMap = new LinkedHashMap<K, V>(capacity, 0.75f, true) {

            private static final long serialVersionUID = -1758662495899394309L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > LRUMap.this.capacity;
            }

        };
    }

    public V get( K key ) {
        if (key == null) {
            _logger.info("Invalid request with key = <"+key+">");
            return null;
        }

        // Even a read must hold the lock, because in access order get relinks the entry and so
        // changes the map.
        synchronized (rawMap) {
            return rawMap.get(key);
        }
    }

    public V remove( K key ) {
        if ( key == null )
        {
            _logger.info("Invalid request with key = <"+key+">");
            return null;

        }

        synchronized (rawMap) {
            return rawMap.remove(key);
        }
    }

    public void put(K key, V value) {
        if (key == null || value == null) {
            _logger.info("Invalid entry with key = <"+key+"> and value = <"+value+">");
            return;
        }

        synchronized (rawMap) {
            rawMap.put(key, value);
        }
    }

    public V putIfAbsent(K key, ValueSupplier<K, V> supplier) {
        if (key == null) {
            _logger.info("Invalid entry with key = <"+key+">");
            return null;
        }
        // The lookup and the insert share one lock, so the supplier is not called while the key
        // maps to a non-null value. With a null supplier the current value, or null, comes back
        // and nothing is inserted.
        synchronized (rawMap) {
            V existingValue = rawMap.get(key);
            if (existingValue == null && supplier != null) {
                existingValue = supplier.supply(key);
                rawMap.put(key, existingValue);
            }
            return existingValue;
        }
    }

    public static interface ValueSupplier<K,V> {
        V supply(K k);
    }
}
