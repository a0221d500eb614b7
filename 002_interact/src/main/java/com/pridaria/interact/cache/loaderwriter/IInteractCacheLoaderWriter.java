package com.pridaria.interact.cache.loaderwriter;

import com.pridaria.interact.cache.ehcache.loaderwriter.CacheInvalidator;
import com.pridaria.interact.util.IParameterizableCallout;

import java.util.Map;
import java.util.Set;

/**
 * This interface defines the functionality needed for loading and writing the cache data.
 */
public interface IInteractCacheLoaderWriter<K, V> extends IParameterizableCallout {

    /**
     * Tells the caller whether load should be called on a cache miss.
     */
    boolean doLoading();

    V load(K key);

    void setCacheInvalidator(CacheInvalidator invalidator);

    /**
     * Tells the caller whether write should be called for changed entries.
     */
    boolean doWriting();

    /**
     * Returns the keys that were actually persisted; keys left out were skipped or failed.
     */
    Set<K> write(Map<K, V> keyValuePairs);
}
