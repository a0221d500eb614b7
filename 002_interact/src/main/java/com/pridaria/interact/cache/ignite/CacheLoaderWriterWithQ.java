/*
 * Buffers cache writes in a distributed Ignite queue and persists them in batches from a
 * background thread, retrying entries the writer did not accept. write enqueues each pair and
 * wakes the thread by interrupt once the backlog reaches threshold; otherwise run wakes every
 * interval. writeInternal drains the retry list plus the queue and keeps the latest value per key.
 * It hands that map to the writer and puts the persisted values back into the cache. The monitor
 * on this object keeps a wake-up interrupt from landing while a round is in progress.
 */
package com.pridaria.interact.cache.ignite;

import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.InteractThread;
import com.pridaria.interact.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteQueue;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CollectionConfiguration;

public class CacheLoaderWriterWithQ<K, V> extends InteractThread implements ICacheLoaderWriter<K, V> {

	private static final InteractLogger _logger = InteractLogger.getLogger(CacheLoaderWriterWithQ.class);

	private IgniteCache<K, V> rawCache;
	private IInteractCacheLoaderWriter<K, V> writer;

	/**
	 * Looked up by the name "<cache name>-Q", so every instance built for the same cache name uses
	 * the same queue.
	 */
	private IgniteQueue<Pair<K, V>> elementQ;
	/**
	 * A plain list held only on this node, with pairs from earlier rounds that were not persisted;
	 * they are tried again ahead of newly queued pairs.
	 */
	private List<Pair<K, V>> elementsForRetry;
	private int interval;
	private int threshold;
	private long prevWriteTime;
	private int lastWriteCount;

	public CacheLoaderWriterWithQ(Ignite ignite, IgniteCache<K, V> rawCache,
			IInteractCacheLoaderWriter<K, V> writer, int interval, int threshold) {
		super((short) 0);
		this.rawCache = rawCache;
		this.writer = writer;
		// No conversion is done here: run adds this value to prevWriteTime as milliseconds.
		this.interval = interval;
		this.threshold = threshold;

		CollectionConfiguration qCfg = new CollectionConfiguration();
		qCfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);
		qCfg.setCacheMode(CacheMode.PARTITIONED);
		qCfg.setCollocated(false);
		
		elementQ = ignite.queue(rawCache.getName() + "-Q", 0/*capacity 0 = unbounded*/, qCfg);
		elementsForRetry = new ArrayList<Pair<K, V>>();
	}

	public V load(K key) {
		return writer.load(key);
	}
	
	public void write(K id, V value) {
		elementQ.offer(new Pair<K, V>(id, value));

		//notify writer thread if a threshold is reached
		if (elementQ.size() + elementsForRetry.size() < threshold) {
			return;
		}
		
		//signal writer thread by interrupt, never while a write round is running
		synchronized (this) {
			interrupt();
		}
	}

	private synchronized void writeInternal() {
		//clear a signal that arrived before this write round started
		Thread.interrupted();
		this.prevWriteTime = System.currentTimeMillis();
		
		List<Pair<K, V>> elementsForPersist = new ArrayList<Pair<K, V>>(elementQ.size() + elementsForRetry.size());
		if (_logger.isTraceEnabled()) {
			_logger.trace("Persisting elements that failed in the previous attempt: " + elementsForRetry);
		}
		elementsForPersist.addAll(elementsForRetry);
		elementsForRetry.clear();

		try {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Persisting newly updated elements: " + elementQ);
			}
			elementQ.drainTo(elementsForPersist);

			//compact elements by ID if duplicate IDs are found
			Map<K, V> pendingElements = new HashMap<K, V>();
			// Walking backwards keeps the last value offered for each key: [(a,1),(b,2),(a,3)]
			// becomes {a=3, b=2}.
			for (int idx = elementsForPersist.size() - 1; idx >= 0; idx--) {
				Pair<K, V> p = elementsForPersist.get(idx);
				K key = p.getLeft();
				if (!pendingElements.containsKey(key)) {
					V value = p.getRight();
					pendingElements.put(key, value);
				}
			}

			if (_logger.isDebugEnabled()) {
				_logger.debug("Persisting elements with keys: " + pendingElements.keySet());
			}

			// With nothing pending the writer is not called and lastWriteCount keeps its old
			// value, though prevWriteTime has already moved.
			if (pendingElements.isEmpty()) { return; }
			Set<K> persistedElements = writer.write(pendingElements);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Persisted elements with keys: " + persistedElements);
			}

			lastWriteCount = persistedElements.size();
			// Iterates the uncompacted list, so a duplicated key is put several times in order and
			// ends with its latest value. Unpersisted pairs, duplicates included, wait for the
			// next round.
			for(Pair<K, V> p: elementsForPersist) {
				K key = p.getLeft();
				if (persistedElements.contains(key)) {
					rawCache.put(key, p.getRight());
				} else {
					elementsForRetry.add(p);
				}
			}
		} catch (RuntimeException e) {
			_logger.info("Persisting did not complete, elements are kept for the next attempt: " + e);
			// Clearing first drops any pairs already moved to the retry list in this round, since
			// the whole drained batch is re-added below.
			elementsForRetry.clear();
			elementsForRetry.addAll(elementsForPersist);
		}
	}

	public long getPrevWriteTime() { return prevWriteTime; }
	public int getLastWriteCount() { return lastWriteCount; }

	public int getInterval() { return interval; }
	public void setInterval(int interval) { this.interval = interval; }

	public int getThreshold() { return threshold; }
	public void setThreshold(int threshold) { this.threshold = threshold; }

	@Override
	public void run() {
		while(isActive()){
			long sleepTime = (prevWriteTime + interval) - System.currentTimeMillis();
			try{
				Thread.sleep((sleepTime > 0) ? sleepTime : 0);
			} catch(InterruptedException e) {
				_logger.info("The persistence thread of original learning attribute values is stopping");
				//reset interrupted flag
				Thread.interrupted();
			}
			// Runs after every wake-up, whether the interval elapsed or a threshold interrupt
			// arrived.
			writeInternal();
		}
	}
}
