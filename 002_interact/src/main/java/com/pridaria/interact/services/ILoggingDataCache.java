package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.bean.LogCacheConfig;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.util.Collection;

/**
 * Cache of message data that decides when data is handed to persistence, either by size or age or
 * by forced flush.
 */
public interface ILoggingDataCache
{
    /** Cache type defines */
    public static final String CACHE_TYPE_MEMORY = "Memory Cache";
    /**
     * Constant naming the cache type that writes through external loader files instead of holding
     * data in memory.
     */
    public static final String CACHE_TYPE_FILE = "External Loader File";
    
    /**
     * Initializes the data cache.
     * @param logCacheCfg					Cache configuration.
     * @param clientId						Unique client identifier.
     * @param msgTypeStats					Counters for statistics.
     * @param loaderSvc						An instance of an external loader service to use.
     * @param rootDataDir					Root data directory.
     * @throws SystemException
     */
	public void initialize(LogCacheConfig logCacheCfg, String clientId, MsgTypeStats msgTypeStats, 
						   IExternalLoaderService loaderSvc, String rootDataDir) throws SystemException;
	
	/**
	 * Adds a message data object to the cache and returns an array of message data objects that
	 * have reached their maximum size or age and should be physically persisted to disk. May
	 * return null if data is to persist or age has not been reached.
	 * @param msgData		Message data to add to the cache.
	 * @param messageType	Message type (name) to add to the cache and which may be 
	 * 						a unique identifier for cache segmentation.
	 * @return				A collection of logging cache data objects to persist, or null if no data should be
	 * 						persisted.
	 */
	public Collection<IConsumableMessageData> addMessageDataToCache(IConsumableMessageData msgData, 
																	Object messageType, MsgTypeStats msgTypeStats);
	
	/**
	 * Fetches any cached message data, even if its lifetime has not yet expired. May
	 * return null if no cached data to return.  If forced, the cache will write any
	 * cached data elements as long as they have a non-zero number of messages.
	 * @param forceAll		If supported, force that all cached elements be written to disk.
	 * @return				Collection of IConsumableMessageData objects or null
	 * @throws SystemException
	 */
    public Collection<IConsumableMessageData> getCachedMessageData(boolean forceAll) throws SystemException;
    
    /**
     * Returns true if external file loaders should be the cache destination.
     * @return		True if destination should be external file loaders; false if message data objects
     * 				should be cached.
     */
    public boolean useExternalLoader();
}
