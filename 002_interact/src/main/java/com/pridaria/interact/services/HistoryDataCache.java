package com.pridaria.interact.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The history data cache for messages.
 * It keeps the queued messages, grouped by audience level.
 */
public class HistoryDataCache extends BaseDataCache{
	
	/**
	 * A data structure of data/message cache for the cached data.
	 * Maps audience level string to list of {@link IConsumableHistoryMessageData} for that audience level.
	 */
	private Map<String, List<IConsumableMessageData>> dataCache = null;	

	/**
	 * 
	 * Check if the cache is required/created.
	 * 
	 * @return true - The cache is required.
	 *         false - The cache has been created.
	 * 
	 */
	@Override
	protected boolean cacheNotCreated() {
		return dataCache==null;
	}	

	/**
	 * Create a new data cache.
	 * 
	 */
	@Override
	protected void createNewCache() {
		dataCache = new Hashtable<String, List<IConsumableMessageData>>();
	}

	/**
	 * Return the current size of the cache.
	 * 
	 * @return The size of the current data/message cache.
	 */
	@Override
	protected int getDataCacheSize() {
		// Counts individual messages across all audience lists, not the number of audience levels.
		int size = 0;
		for (List<IConsumableMessageData> dataForAudienceLevel : dataCache.values()) {
			size += dataForAudienceLevel.size();
		}
		return size;
	}

	/**
	 * Add a new message data to the cache.
	 * 
	 * @param msgData The new message data to be added to the cache.
	 * @param key The key for the new message data (message id).
	 */
	@Override
	protected void addToDataCache(IConsumableMessageData msgData, Object key) {
		// Handle per-audience-level messages in cache
		String audienceLevel = ((IConsumableHistoryMessageData)msgData).getAudienceId().getAudienceLevel().toLowerCase();
		// Audience levels are lower-cased first, so levels that differ only in case share one
		// list.
		if (! dataCache.containsKey(audienceLevel)) {
			dataCache.put(audienceLevel, new LinkedList<IConsumableMessageData>());
		}
		List<IConsumableMessageData> dataForAudienceLevel = dataCache.get(audienceLevel);
		dataForAudienceLevel.add(msgData);
	}	

	/**
	 * Return a Collection containing all the messages in the cache.
	 * 
	 * @return A Collection containing all the messages in the cache.
	 */
	@Override
	protected Collection<IConsumableMessageData> getCurrentCacheData() {
		int size = getDataCacheSize();
		// Pre-sized with the total message count. The result is a new collection, so changes to it
		// do not affect the cache.
		Collection<IConsumableMessageData> dataForAllLevels = new ArrayList<IConsumableMessageData>(size);
		for (List<IConsumableMessageData> dataForAudienceLevel : dataCache.values()) {
			dataForAllLevels.addAll(dataForAudienceLevel);
		}
		return dataForAllLevels;
	}
}
