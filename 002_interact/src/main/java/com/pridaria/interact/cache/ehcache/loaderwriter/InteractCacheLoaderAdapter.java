/*
 * Exposes an IInteractCacheLoaderWriter to EHCache as a CacheLoader. Single and bulk loads, with
 * or without an extra argument, all funnel into load(key), which delegates to the wrapped
 * implementer. The status field only tracks the init and dispose lifecycle that EHCache drives.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.loader.CacheLoader;

/**
 * This class is to adapt the IInteractCacheLoaderWriter interface to EHCache
 * CacheLoader
 *
 */
public class InteractCacheLoaderAdapter implements CacheLoader {
	private Status status;

	private IInteractCacheLoaderWriter cacheLoader;

	public InteractCacheLoaderAdapter(IInteractCacheLoaderWriter loader) {
		status = Status.STATUS_UNINITIALISED;

		cacheLoader = loader;
	}

	public CacheLoader clone(Ehcache arg0) throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void init() {
		status = Status.STATUS_ALIVE;
	}

	public void dispose() throws CacheException {
		status = Status.STATUS_SHUTDOWN;
	}

	public String getName() {
		return null;
	}

	public Status getStatus() {
		return status;
	}
	
	public void setCacheInvalidator(CacheInvalidator invalidator) {
	    // Passes the invalidator on to the implementer; nothing happens if the adapter was built
	    // with a null implementer.
	    if (cacheLoader != null) {
	        cacheLoader.setCacheInvalidator(invalidator);
	    }
	}

	@Override
	public Object load(Object key) throws CacheException {
		// A null key returns null without calling the implementer.
		if (key == null) {
			return null;
		} else {
			return cacheLoader.load(key);
		}
	}

	@Override
	public Object load(Object key, Object argument) {
		// The argument is ignored, so the result is the same as load(key).
		return load(key);
	}

	@Override
	public Map loadAll(Collection keys) {
		if (keys == null) {
			return null;
		} else {
			// Every key gets an entry, and a null load result is stored as a null value rather
			// than left out; for keys [a, b] the map always holds two entries.
			Map elements = new HashMap(keys.size());
			for (Object k : keys) {
				elements.put(k, load(k));
			}
			return elements;
		}
	}

	@Override
	public Map loadAll(Collection keys, Object argument) {
		return loadAll(keys);
	}
}
