package com.pridaria.interact.services;

import com.pridaria.interact.configuration.bean.LogCacheConfig;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.Collection;

/**
 * Abstract base class for all types of caches
 * 
 */
public abstract class BaseDataCache implements ILoggingDataCache {
	
	/**
	 * Class to define the keys used in cached map of the cache.
	 *
	 * All fields for this class must also be immutable objects
	 *
	 */
	public static class DataCacheKey {
		
		/**
		 * Audience level compares case-insensitively and is lowercased for hashing, so "Customer"
		 * and "CUSTOMER" are one key.
		 */
		private final long channelId;
		private final String audienceLevel;
		
		private int hashValue = -1;
		
		/**
		 * Constructor
		 */
		public DataCacheKey(String audienceLevel) {
			// Public keys always carry channel 0. Only the private constructor takes another id.
			this(0, audienceLevel);
		}

		/**
		 * Constructor
		 */
		private DataCacheKey(long channelId, String audienceLevel) {
			super();
			this.channelId = channelId;
			this.audienceLevel = audienceLevel;
			// The fields are final, so a hash computed once stays valid. A negative result is
			// computed again on each call and gives the same value.
			hashValue = hashCode();
		}

		public long getChannelId() {
			return channelId;
		}

		public String getAudienceLevel() {
			return audienceLevel;
		}

		@Override
		public int hashCode() {
			if (hashValue < 0) {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((audienceLevel == null) ? 0 : audienceLevel.toLowerCase().hashCode());
				result = prime * result + (int) (channelId ^ (channelId >>> 32));
				hashValue = result;
			}
			return hashValue;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) { return true; }
			if (obj == null) { return false; }
			if (getClass() != obj.getClass()) { return false; }
			DataCacheKey other = (DataCacheKey) obj;
			if (audienceLevel == null) {
				if (other.audienceLevel != null) { return false; }
			} else if (!audienceLevel.equalsIgnoreCase(other.audienceLevel)) {
				return false;
			}
			if (channelId != other.channelId) { return false; }
			return true;
		}
		
		@Override
		public String toString() {
			return ("channelId=" + channelId + ", audienceLevel=" + audienceLevel);
		}
		
	}
	
	protected InteractLogger logger;
	protected LogCacheConfig config;
	protected String messageType;
	
	public BaseDataCache() {
		logger = InteractLogger.getLogger(getClass());
	}
	
	@Override
	public void initialize(LogCacheConfig config, String messageType,
						   MsgTypeStats stats, IExternalLoaderService loaderService, String loaderWorkDirectory) {
		// The lock is created here. Calling add or get before initialize fails with
		// NullPointerException on the synchronized block.
		mutexLock = new Object();
		this.config = config;
		this.messageType = messageType;
	}
	
	private Object mutexLock;
	
	@Override
	public Collection<IConsumableMessageData> addMessageDataToCache(IConsumableMessageData msgData, Object key, MsgTypeStats stats) {
		Collection<IConsumableMessageData> retVal = null;
		synchronized(mutexLock) {
			long start = System.currentTimeMillis();
			
			if (logger.isTraceEnabled()) {
				logger.trace("Caching data: " + msgData);
			}

			// if data cache does not exist yet, create it now
			if (cacheNotCreated()) {
				createNewCache();
			}
			// add new data to data cache
			addToDataCache(msgData, key);
			
			// The threshold is read on each add. With a threshold of 100, the add that brings the
			// size to 100 hands back the whole batch; a threshold of 0 or less hands one back on
			// every add.
			int threshold = config.getThreshold();
			if (getDataCacheSize() >= threshold) {
				// The batch is taken under the same lock that guards adds, and a fresh cache
				// replaces it, so no entry is returned twice.
				retVal = getCachedMessageData(false);
			}

			if (retVal != null && logger.isDebugEnabled()) {
				logger.debug("Threshold (" + threshold + ") reached to flush cached data for " + messageType);
			}

			if (logger.isTraceEnabled()) {
				logger.trace("Cached data for " + messageType + ": " + msgData);
			}

			if (stats != null) {
				// update time-spent collector
				stats.updateExecTimeInsideMutex(System.currentTimeMillis() - start);
			}
		}
		return retVal;
	}
	
	/**
	 * @see com.pridaria.interact.services.ILoggingDataCache#useExternalLoader()
	 */
	@Override
	public boolean useExternalLoader() {
		return false;
	}
	
	@Override
	public Collection<IConsumableMessageData> getCachedMessageData(boolean forced) {
		// forced is not used: both paths swap in a new cache. The result is null only if no cache
		// was ever created; otherwise it may be empty.
		synchronized(mutexLock) {
			if (cacheNotCreated()) { return null; }
			Collection<IConsumableMessageData> curCachedData = getCurrentCacheData();
			createNewCache();
			return curCachedData;
		}
	}
	
	/**
	 * return whether the cache has not been created yet
	 * 
	 * @return true if the cache has not been created, otherwise false (if cache was "available")
	 */
	protected abstract boolean cacheNotCreated();
	
	/**
	 * used to (re)create the cache data
	 */
	protected abstract void createNewCache();

	/**
	 * fetch the current size of the data cache
	 * 
	 * @return the current data cache size
	 */
	protected abstract int getDataCacheSize();

	/**
	 * adds the provided data to the cache data
	 * 
	 * @param newData
	 * @param key
	 */
	protected abstract void addToDataCache(IConsumableMessageData newData, Object key);

	/**
	 * return the current data from the cache
	 * 
	 * @return current data from cache
	 */
	protected abstract Collection<IConsumableMessageData> getCurrentCacheData();
	
}
