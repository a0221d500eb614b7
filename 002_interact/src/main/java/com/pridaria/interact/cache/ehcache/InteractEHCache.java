package com.pridaria.interact.cache.ehcache;

import com.pridaria.interact.cache.IInteractCache;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Wrapper for EHCache to provide the inner functionality
 *
 * @param <K> Key Class
 * @param <V> Value Class
 */
public class InteractEHCache<K, V extends Serializable> implements IInteractCache<K, V> {
	/**
	 * Underlying EHCache; may be null, in which case only getAllKeys tolerates it and the other
	 * operations fail.
	 */
	private final Cache cache;
	private final CacheType type;
	private final boolean hasLoader;
	private final boolean hasWriter;

	public InteractEHCache(Cache cache, boolean localCache) {
		this.cache = cache;
		this.type = localCache ? CacheType.Local : CacheType.Replicated;
		// Loader and writer presence is read once here, so loaders or writers registered on the
		// cache later are not picked up.
		hasLoader = cache == null ? false
				: cache.getRegisteredCacheLoaders() != null && cache.getRegisteredCacheLoaders().size() > 0;
		hasWriter = cache == null ? false : cache.getRegisteredCacheWriter() != null;
	}

	@Override
	public String getName() {
		return cache.getName();
	}

	@Override
	public CacheType getType() {
		return type;
	}

	@Override
	public Object performAction(CacheAction action, K id, V value) {
		Object retValue = null;

		// GET and GET_WITH_LOADER both go through the loader when one is registered; PUT, REMOVE
		// and CLEAR always return null.
		switch (action) {
		case PUT:// blind put
			put(id, value);
			break;
		case PUT_IF_ABSENT:// the impl will return V
			retValue = putIfAbsent(id, value);
			break;
		case GET_WITH_LOADER:
		case GET:
			retValue = getWithLoader(id);
			break;
		case GET_SILENTLY:
			retValue = getSilently(id);
			break;
		case REMOVE:
			remove(id);
			break;
		case CLEAR:
			clear();
			break;
		case GET_ALL_KEYS:
			retValue = getAllKeys();
			break;
		}
		return retValue;
	}

	/* do the put to the underlying cache */
	private void put(K id, V value) {
		Element cacheElement = new Element(id, value);
		// With a registered writer the put is also passed to it, so the value is written through
		// as well as cached.
		if (hasWriter) {
			cache.putWithWriter(cacheElement);
		} else {
			cache.put(cacheElement);
		}
	}

	/* do the putIfAbsent to the underlying cache */
	@SuppressWarnings("unchecked")
	private V putIfAbsent(K id, V value) {
		Element cacheElement = new Element(id, value);
		// putIfAbsent returns the element already stored, or null when this one was inserted;
		// either way the caller gets the value now in the cache.
		Element existingElement = cache.putIfAbsent(cacheElement);

		if (existingElement == null) {
			existingElement = cacheElement;
		}

		return (V) (existingElement.getObjectValue());
	}

	/* do the get to the underlying cache along with loader if configured */
	@SuppressWarnings("unchecked")
	private V getWithLoader(K id) {
		V value = null;

		// Null loader argument and arguments map; the adapter ignores the argument anyway.
		Element element = hasLoader ? cache.getWithLoader(id, null, null) : cache.get(id);

		// Expired elements are treated as absent and yield null.
		if (element != null && !element.isExpired()) {
			value = (V) (element.getObjectValue());
		}

		return value;
	}

	/* do the get to the underlying cache */
	@SuppressWarnings("unchecked")
	private V get(K id) {
		V value = null;

		Element element = hasLoader ? cache.get(id) : cache.get(id);

		if (element != null && !element.isExpired()) {
			value = (V) (element.getObjectValue());
		}

		return value;
	}

	/* do the getSilently to the underlying cache */
	@SuppressWarnings("unchecked")
	private V getSilently(K id) {
		Element element = cache.getQuiet(id);
		// fall back to a normal get when getQuiet() finds nothing
		if (element == null) {
			element = cache.get(id);
		}
		if (element != null && !element.isExpired()) {
			return (V) (element.getValue());
		}
		return null;
	}

	/* do the clear on the underlying cache */
	private void clear() {
		cache.removeAll();
	}

	/* do the remove on the underlying cache */
	private void remove(K id) {
		cache.remove(id);
	}

	/* Get All the keys of the cache */
	@SuppressWarnings("unchecked")
	private List<K> getAllKeys() {
		// A disabled cache reports no keys instead of failing.
		return (cache == null || cache.isDisabled()) ? Collections.emptyList() : cache.getKeys();
	}

	@Override
	public void shutdown() {
		// no op for EHCache
	}
}
