/*
 * JMX standard MBean interface reporting current depth, high-water mark, and active and maximum
 * thread counts for three queues: other stats, contact history and cache flush to database.
 */
package com.pridaria.interact.services.jmx;

public interface ServicesStatsMBean {
	public int getCurrentMsgsInOtherStatsQueue();
	public int getActiveOtherStatsThreads();
	public int getMaximumOtherStatsThreads();
	
	public int getCurrentMsgsInContactHistQueue();
	public int getActiveContactHistThreads();
	public int getMaximumContactHistThreads();
	
	public int getCurrentMsgsInFlushCacheToDBQueue();
	public int getActiveFlushCacheToDBThreads();
	public int getMaximumFlushCacheToDBThreads();
	
	public int getCurrentHighWaterMarkInContactHistQueue();
	public int getCurrentHighWaterMarkInFlushCacheToDBQueue();
	public int getCurrentHighWaterMarkInOtherStatsQueue();
	
	
	/**
	 * The one operation here; the getters appear to JMX clients as read-only attributes.
	 */
	public void reset();
}
