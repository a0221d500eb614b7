/*
 * Gives Ehcache a read-through loader for the cache named PatternStateCache only. It wraps a new
 * PatternStateEHCacheLoaderWriter in InteractCacheLoaderAdapter, and returns null for any other
 * cache.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.unica.campaign.core.exceptions.checked.SystemException;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.loader.CacheLoaderFactory;

/**
 * This is a factory class to create loaders for those configured cache
 *
 */
public class InteractCacheLoaderFactory extends CacheLoaderFactory{

	@Override
	public CacheLoader createCacheLoader(Ehcache cache, Properties props) {
		final String cacheName = cache.getName();
		try{
			// The name match ignores case, so "patternstatecache" also gets a loader.
			if(!"PatternStateCache".equalsIgnoreCase(cacheName))
				return null;
			else
				return new InteractCacheLoaderAdapter(new PatternStateEHCacheLoaderWriter());
		} catch(SystemException e){
			// The overridden method declares no checked exceptions, so a SystemException from
			// building the loader is rethrown unchecked, with the cache name.
			throw new RuntimeException("Error creating an instance of loader for cache " + cacheName, e);
		}
	}
}
