package com.pridaria.interact.runtime;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.OffersByRawSQLBean;
import com.pridaria.interact.logging.InteractLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.map.LRUMap;

/**
 * Manages one LRU cache per audience level. Each cache is cleared periodically
 * by its own monitor thread.
 *
 */
public class OfferCacheManager {
	
	
	// Shared thread group.  This will be used to interrupt all
	// threads therefore simplifying shutdown in a servlet architecture
	private static ThreadGroup _threadGroup = new ThreadGroup(OfferCacheManager.class.getName());
	/**
	 * This counts live monitor threads across all audience levels. It is incremented and
	 * decremented inside run(), so a thread not yet started is not counted.
	 */
	private static AtomicInteger _threadCount = new AtomicInteger();

	// Reference to all of the audience levels loaded in this class
	private Set<String> _audienceLevels = new HashSet<String>();
	private Hashtable<String, CacheManagerConfig> _data = new Hashtable<String, CacheManagerConfig>();
	
	// Singleton resources
	private static OfferCacheManager _testImpl = null;
	/**
	 * The second null check inside the lock stops two threads from both creating a manager. The
	 * field is not volatile, so publication relies on the synchronized block.
	 */
	private static OfferCacheManager _manager = null;
	private static Object MUTEX = new Object();
	private static boolean _keepMonitorAlive = true;
	
	private static InteractLogger _logger = InteractLogger.getLogger(OfferCacheManager.class);
	
	protected OfferCacheManager() {}
	
	/**
	 * Get the singleton instance of the cache manager
	 * 
	 * @return
	 */
	public static OfferCacheManager getInstance() {
    	if (_testImpl != null) {
            return _testImpl;
        }
    	if (_manager == null) {
            synchronized (MUTEX) {
                if (_manager == null) {
                	_manager = new OfferCacheManager();
                }
            }
        }
        return _manager;
	}
	
    public static void initializeUnitTestMode(OfferCacheManager testImpl) {
        _testImpl = testImpl;
    }
	
	/**
	 * Initialize the OfferCacheManager for the configured audience levels.
	 * Cache size and life for each audience level are taken from the
	 * offersByRawSQL section.
	 */
	public synchronized void initialize() {
		
		// Monitors from a previous initialize are interrupted first. Entries in _data are cleared,
		// so a level dropped from configuration no longer keeps its old map.
		shutdownMonitorThreads();
		_data.clear();
		_audienceLevels.clear();
		
		List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
		
		// We need to initialize semaphore
		_keepMonitorAlive = true;
		
		for (String audienceLevel : audienceLevels) {
			OffersByRawSQLBean bean = ConfigurationManager.getInstance().getOffersByRawSQLBean(audienceLevel);
			initialize(audienceLevel, bean.getCacheSize(), bean.getCacheLifeInMinutes());
		}
		
	}
	
	/**
	 * This always blocks the caller for about five seconds, and that happens inside the
	 * synchronized initialize and shutdown.
	 */
	protected synchronized void shutdownMonitorThreads() {
		_threadGroup.interrupt();
		// let's give our cache monitor a little time to react to the interrupt before
		// we shut down.
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Completely destroy the cache and shut down all of the threads that are
	 * operating inside of the manager.  
	 */
	public synchronized void shutdown() {
		// This flag is cleared before interrupting, so a monitor that misses the interrupt still
		// exits after its next sleep.
		_keepMonitorAlive = false;
		shutdownMonitorThreads();
		_data.clear();
		_audienceLevels.clear();
	}
	
	/**
	 * This should be a required action for a cache that has to be created
	 * 
	 * @param audienceLevel
	 * @param cacheSize
	 * @param cacheLifeInMinutes
	 */
	public synchronized void initialize (String audienceLevel, int cacheSize, int cacheLifeInMinutes) {
		
		// No cache is created for a non-positive size
		if (cacheSize <= 0) return;
		
		// LRUMap evicts the least recently used entry once cacheSize is reached. The synchronized
		// wrapper is needed because callers and the monitor thread touch the map concurrently.
		Map<Object,Object> map = (Map<Object,Object>)Collections.synchronizedMap((new LRUMap(cacheSize)));
		CacheMonitor cacheMonitor = new CacheMonitor(cacheLifeInMinutes, map);
		Thread t = new Thread(_threadGroup, 
				  			  cacheMonitor, 
							  cacheMonitor.getClass().getName() + "_" + audienceLevel);
		CacheManagerConfig cacheManagerConfig = new CacheManagerConfig(map, t);
		// Keys are lower-cased so that get and put match any letter case of the audience level.
		_data.put(audienceLevel.toLowerCase(), cacheManagerConfig);
		t.start();
		_audienceLevels.add(audienceLevel.toLowerCase());
	}
	
	
	/**
	 * Holds the cache map and its monitor thread for one audience level.
	 *
	 */
	public static class CacheManagerConfig {
		private Map<Object, Object> map;
		private Thread cacheMonitor;
		
		public CacheManagerConfig(Map<Object, Object> map, Thread cacheMonitor) {
			this.map = map;
			this.cacheMonitor = cacheMonitor;
		}
		
		public Thread getCacheMonitor() {
			return cacheMonitor;
		}
		public Map<Object, Object> getMap() {
			return map;
		}
	}
	
	
	public static class CacheMonitor implements Runnable {
		
		private int cacheLifeInMinutes;
		private Map<Object, Object> map;
		
		public CacheMonitor(int cacheLifeInMinutes, Map<Object, Object> map) {
			this.cacheLifeInMinutes = cacheLifeInMinutes;
			this.map = map;
		}
		
		@Override
		public void run() {
			
			_threadCount.incrementAndGet();
			
			try {
				// A cacheLifeInMinutes of zero or less means the thread exits at once and the map
				// is never cleared by time. Because the sleep is computed in int milliseconds,
				// values above about 35791 minutes overflow.
				while (cacheLifeInMinutes > 0 && _keepMonitorAlive) {
					_logger.debug("Starting up cache monitor thread");
					Thread.sleep((cacheLifeInMinutes * 1000 * 60));
					_logger.debug("Clearing lru map...");
					// Clearing drops every entry at once, so each cycle of cacheLifeInMinutes
					// empties the whole cache rather than expiring entries individually.
					map.clear();
				}
			}
			catch (InterruptedException e) {
				_logger.info("... exiting cacheMonitor");
				// We're shutting down. Return without fussing.
				return;
			}
			finally {
				_threadCount.decrementAndGet();
			}
		}
	}
	
	public Object get(String audienceLevel, Object key) {
		
		CacheManagerConfig cacheManagerConfig = _data.get(audienceLevel.toLowerCase());
		
		// An unknown or non-cached audience level, including one configured with size zero or
		// less, reads as a miss.
		if (cacheManagerConfig == null) return null;
		
		Object result = cacheManagerConfig.getMap().get(key);
		
		if (_logger.isDebugEnabled()) { _logger.debug("Getting from cache:" + key + ":" + result); }
		
		return result;
	}
	
	public void put(String audienceLevel, Object key, Object value) {
		
		CacheManagerConfig cacheManagerConfig = _data.get(audienceLevel.toLowerCase());
		
		// A put for an audience level that has no cache is ignored silently.
		if (cacheManagerConfig == null) return;
		
		if (_logger.isDebugEnabled()) { _logger.debug("Adding to cache:" + key + ":" + value); }
				
		cacheManagerConfig.getMap().put(key, value);
		
	}
	
	/**
	 * Return how many cacheMonitor threads are currently running, i.e., "live".
	 * (mainly for use by unit tests)
	 * 
	 * @return
	 */
	protected static int getCacheMonitorThreadCount() {
		return _threadCount.get();
	}

}
