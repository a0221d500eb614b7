/*
 * Gives Ehcache a write-through writer for the cache named PatternStateCache only. Each call
 * builds its own PatternStateEHCacheLoaderWriter inside InteractCacheWriterAdapter, separate from
 * the loader factory's instance.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.unica.campaign.core.exceptions.checked.SystemException;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.CacheWriterFactory;

/**
 * This is a factory class to create writers for those configured cache
 *
 */
public class InteractCacheWriterFactory extends CacheWriterFactory{

	@Override
	public CacheWriter createCacheWriter(Ehcache cache, Properties props) {
		final String cacheName = cache.getName();
		try{
			// Name matching ignores case; every other cache gets null, so it has no writer.
			if(!"PatternStateCache".equalsIgnoreCase(cacheName))
				return null;
			else
				return new InteractCacheWriterAdapter(new PatternStateEHCacheLoaderWriter());
		} catch(final SystemException e){
			// A SystemException during construction surfaces as an unchecked exception naming the
			// cache.
			throw new RuntimeException("Error creating an instance of writer for cache "+ cacheName, e);
		}
	}
}
