/*
 * Lets a loader or writer push changes into an EHCache instance: update stores the key and value
 * as a new element, and remove drops the key.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class CacheInvalidator implements ICacheInvalidator {

    private Cache cache;

    public CacheInvalidator(Cache cache) {
        this.cache = cache; 
    }

    @Override
    public void update(Object key, Object value) {
        cache.put(new Element(key, value));
    }

    @Override
    public void remove(Object key) {
        cache.remove(key);
    }

}
