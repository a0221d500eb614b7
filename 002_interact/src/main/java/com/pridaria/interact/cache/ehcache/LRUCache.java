package com.pridaria.interact.cache.ehcache;

import com.pridaria.interact.logging.InteractLogger;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.constructs.EhcacheDecoratorAdapter;

/**
 * {@link Ehcache} decorator that actively evicts expired cache entries
 * in a background thread
 */
public class LRUCache extends EhcacheDecoratorAdapter {
	private static final InteractLogger _logger = InteractLogger.getLogger(LRUCache.class);

	public LRUCache(Ehcache underlyingCache, int expiryReclaimPeriod) {
		super(underlyingCache);

		// run the evictor so that expired entries are reclaimed every
		// expiryReclaimPeriod milliseconds
		Evictor evictor = new Evictor(expiryReclaimPeriod);
		// Daemon so this endless loop never keeps the JVM alive.
		evictor.setDaemon(true); // so that JVM has the freedom to exit
		evictor.start();
	}

	/**
	 * Evictor thread that periodically reclaims expired cache entries
	 */
	private class Evictor extends Thread {
		private int expiryReclaimPeriod;

		public Evictor(int expiryReclaimPeriod) {
			super("EHCache-Evictor");
			this.expiryReclaimPeriod = expiryReclaimPeriod;
		}

		@Override
		public void run() {
			// Runs for the life of the process; only an interrupt ends it, and no reference to the
			// thread is kept.
			while (true) {
				try {
					// The period is in milliseconds; a negative value makes sleep throw and kills
					// the thread.
					sleep(expiryReclaimPeriod);
				} catch (InterruptedException e) {
					_logger.error("EHCache Evictor interrupted", e);
					return;
				}

				// The removed count is only a size difference, so concurrent puts or removals in
				// between skew it, possibly below zero.
				int prevSize = underlyingCache.getSize();
				if (_logger.isTraceEnabled()) {
					_logger.trace("EHCache Evictor trying to remove expired elements in cache " + underlyingCache.getName()
							+ ", which currently has " + prevSize + " entries");
				}
				underlyingCache.evictExpiredElements();
				int postSize = underlyingCache.getSize();
				
				if (_logger.isDebugEnabled()) {
					_logger.debug(
							"EHCache Evictor removed " + (prevSize - postSize) + " expired elements in cache " + underlyingCache.getName());
				}
			}
		}
	}
}
