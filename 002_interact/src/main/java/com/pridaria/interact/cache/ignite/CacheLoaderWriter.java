/*
 * Runs as a background thread that periodically snapshots this node's primary cache entries and
 * hands them to the backing writer in one batch. Single writes from the cache are ignored, and
 * load passes straight through to the writer. run sleeps until interval has passed since
 * prevWriteTime, then calls writeInternal. Because prevWriteTime starts at 0, the first round runs
 * at once. writeInternal records its start time and its persisted count, which the stats MBean
 * reads through the two getters.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.InteractThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;

public class CacheLoaderWriter<K, V> extends InteractThread implements ICacheLoaderWriter<K, V> {

	private static final InteractLogger _logger = InteractLogger.getLogger(CacheLoaderWriter.class);

	private IgniteCache<K, V> rawCache;
	private IInteractCacheLoaderWriter<K, V> writer;

	private int interval; 
	private int threshold;
	
	private long prevWriteTime;
	private int lastWriteCount;

	public CacheLoaderWriter(Ignite ignite, IgniteCache<K, V> rawCache,
			IInteractCacheLoaderWriter<K, V> writer, int interval, int threshold) {
		super((short) 0);
		this.rawCache = rawCache;
		this.writer = writer;
		
		//convert second to millis
		this.interval = interval * 1000;
		this.threshold = threshold;
	}

	public V load(K key) {
		return writer.load(key);
	}
	
	public void write(K id, V value) {
		//does nothing; local primary entries are persisted periodically by the thread
	}

	/**
	 * Takes every local primary entry and hands it to the writer, then puts back only the keys the
	 * writer reports as persisted and whose cached value has not changed meanwhile; other entries
	 * are left as they are in the cache.
	 */
	private synchronized void writeInternal() {
		// Set before persisting, so the next round is timed from the start of this one even if the
		// write throws.
		this.prevWriteTime = System.currentTimeMillis();
		
		Map<K, V> originalElements = new HashMap<K, V>();
		for (Cache.Entry<K, V> e : rawCache.localEntries(CachePeekMode.PRIMARY)) {
			originalElements.put(e.getKey(), e.getValue());
		}
		Iterable<Cache.Entry<K, V>> iter = rawCache.localEntries(CachePeekMode.PRIMARY);
		Map<K, V> localElements = new HashMap<K, V>();
		for (Cache.Entry<K, V> e : iter) {
			localElements.put(e.getKey(), e.getValue());
		}
		if (_logger.isDebugEnabled()) {
			if (_logger.isTraceEnabled()) {			
				Iterable<Cache.Entry<K, V>> iterBk = rawCache.localEntries(CachePeekMode.BACKUP);
				Set<K> bkElements = new HashSet<K>();
				for (Cache.Entry<K, V> e : iterBk) {
					bkElements.add(e.getKey());
				}
				_logger.trace("Backup elements with keys: " + bkElements);
			}
			_logger.debug("Persisting elements with keys: " + localElements.keySet());
		}

		Set<K> persistedElements = writer.write(localElements);
		if (_logger.isDebugEnabled()) {			
			_logger.debug("Persisted elements with keys: " + persistedElements);
		}
		
		// Counts only the keys the writer returned, not the size of the batch handed to it.
		lastWriteCount = persistedElements.size();
		for(Map.Entry<K, V> p: localElements.entrySet()) {
			K key = p.getKey();
			V original = originalElements.get(key);
			if (persistedElements.contains(key) && original != null) {
				rawCache.replace(key, original, p.getValue());
			}
		}
	}

	public long getPrevWriteTime() { return prevWriteTime; }
	public int getLastWriteCount() { return lastWriteCount; }

	@Override
	public void run() {
		while(isActive()){
			// Example: prevWriteTime 100000, interval 30000 and now 112000 give 18000 ms of sleep.
			// A negative result means the round is overdue, and the sleep is skipped.
			long sleepTime = (prevWriteTime + interval) - System.currentTimeMillis();
			try{
				Thread.sleep((sleepTime > 0) ? sleepTime : 0);
			} catch(InterruptedException e) {
				_logger.info("The persistence thread of original learning attribute values is stopping");
			}
			try {
				writeInternal();
			} catch (RuntimeException e) {
				_logger.info("Persisting did not complete, elements are written in the next attempt: " + e);
			}
		
			//stop the loop if the thread was interrupted during the write
			if (Thread.interrupted()) {
				break;
			}
		}
	}

	
}
