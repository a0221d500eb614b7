/*
 * Exposes an IInteractCacheLoaderWriter to EHCache as a CacheWriter that only forwards writes.
 * Single and bulk writes both become one key/value map handed to the implementer. Deletes,
 * lifecycle calls and dropped write-behind entries are ignored.
 */
package com.pridaria.interact.cache.ehcache.loaderwriter;

import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

public class InteractCacheWriterAdapter implements CacheWriter {
	private IInteractCacheLoaderWriter cacheWriter;

	public InteractCacheWriterAdapter(IInteractCacheLoaderWriter writer) {
		cacheWriter = writer;
	}

	public CacheWriter clone(Ehcache arg0) throws CloneNotSupportedException {
		return null;
	}

	public void delete(CacheEntry entry) throws CacheException {
		// not supported
	}

	public void deleteAll(Collection<CacheEntry> arg0) throws CacheException {
		// not supported
	}

	public void dispose() throws CacheException {
		// Nothing to do
	}

	public void init() {
		// Nothing to do
	}

	/**
	 * Called once write-behind has spent its retries on an entry; the entry is dropped.
	 */
	public void throwAway(Element element, SingleOperationType operationType, RuntimeException e) {
		// Nothing to do
	}

	@Override
	public void write(Element element) throws CacheException {
		// Wraps the single element in a one-item list, so one write path serves both cases.
		writeAll(Arrays.asList(element));
	}

	@Override
	public void writeAll(Collection<Element> elements) throws CacheException {
		// Map keys are unique, so if two elements share a key, only the later element's value is
		// written.
		Map<Object, Object> keyValuePairs = new HashMap<>(elements.size());
		for (Element e : elements) {
			keyValuePairs.put(e.getObjectKey(), e.getObjectValue());
		}

		// The implementer receives the whole batch in a single call.
		cacheWriter.write(keyValuePairs);
	}
}
