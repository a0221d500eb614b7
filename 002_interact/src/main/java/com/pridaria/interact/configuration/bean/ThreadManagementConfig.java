/*
 * Groups the settings of four thread pools (stats, hist, flush cache and event handling) into one
 * immutable holder with value equality. verifyChanges uses that equality to compare a freshly read
 * configuration with the previous one and records a change area when they differ.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigChangeArea;

import java.util.EnumSet;

/**
 * Thread management configuration
 *
 */
public class ThreadManagementConfig {
	
	/**
	 * Set once by the constructor and never reassigned. Any of the four may be null, and equals
	 * and hashCode treat null as an ordinary value.
	 */
	private final ThreadPoolConfig statsThreadPoolCfg;
	private final ThreadPoolConfig histThreadPoolCfg;
	private final ThreadPoolConfig flushCacheThreadPoolCfg;
	private final ThreadPoolConfig eventHandlingThreadPoolCfg;
	
	public ThreadManagementConfig(ThreadPoolConfig statsThreadPoolCfg,
			ThreadPoolConfig histThreadPoolCfg,
			ThreadPoolConfig flushCacheThreadPoolCfg,
			ThreadPoolConfig eventHandlingThreadPoolCfg) {
		super();
		this.statsThreadPoolCfg = statsThreadPoolCfg;
		this.histThreadPoolCfg = histThreadPoolCfg;
		this.flushCacheThreadPoolCfg = flushCacheThreadPoolCfg;
		this.eventHandlingThreadPoolCfg = eventHandlingThreadPoolCfg;
	}

	public ThreadPoolConfig getStatsThreadPoolCfg() {
		return statsThreadPoolCfg;
	}

	public ThreadPoolConfig getHistThreadPoolCfg() {
		return histThreadPoolCfg;
	}

	public ThreadPoolConfig getFlushCacheThreadPoolCfg() {
		return flushCacheThreadPoolCfg;
	}

	public ThreadPoolConfig getEventHandlingThreadPoolCfg() {
		return eventHandlingThreadPoolCfg;
	}

	@Override
	public int hashCode() {
		// Folds the four pool hashes in a fixed order, with a null field adding 0. The fields are
		// the same ones equals compares, so equal holders get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((eventHandlingThreadPoolCfg == null) ? 0
						: eventHandlingThreadPoolCfg.hashCode());
		result = prime
				* result
				+ ((flushCacheThreadPoolCfg == null) ? 0
						: flushCacheThreadPoolCfg.hashCode());
		result = prime
				* result
				+ ((histThreadPoolCfg == null) ? 0 : histThreadPoolCfg
						.hashCode());
		result = prime
				* result
				+ ((statsThreadPoolCfg == null) ? 0 : statsThreadPoolCfg
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes instead of using instanceof means an instance of a subclass never
		// equals a ThreadManagementConfig, even with identical pools.
		if (getClass() != obj.getClass())
			return false;
		ThreadManagementConfig other = (ThreadManagementConfig) obj;
		if (eventHandlingThreadPoolCfg == null) {
			if (other.eventHandlingThreadPoolCfg != null)
				return false;
		} else if (!eventHandlingThreadPoolCfg
				.equals(other.eventHandlingThreadPoolCfg))
			return false;
		if (flushCacheThreadPoolCfg == null) {
			if (other.flushCacheThreadPoolCfg != null)
				return false;
		} else if (!flushCacheThreadPoolCfg
				.equals(other.flushCacheThreadPoolCfg))
			return false;
		if (histThreadPoolCfg == null) {
			if (other.histThreadPoolCfg != null)
				return false;
		} else if (!histThreadPoolCfg.equals(other.histThreadPoolCfg))
			return false;
		if (statsThreadPoolCfg == null) {
			if (other.statsThreadPoolCfg != null)
				return false;
		} else if (!statsThreadPoolCfg.equals(other.statsThreadPoolCfg))
			return false;
		return true;
	}

	/**
	 * Mutates the caller's set in place. Nothing is added when either configChangeArea or
	 * previoudConfig is null. Otherwise previoudConfig is cast before the comparison, so an object
	 * of another type throws ClassCastException. An unchanged configuration leaves the set as it
	 * was.
	 */
	public void verifyChanges(EnumSet<ConfigChangeArea> configChangeAreaSet, Object previoudConfig, ConfigChangeArea configChangeArea) {
		if ((configChangeArea != null) && (previoudConfig != null)){
			if (!this.equals((ThreadManagementConfig)previoudConfig)){
				configChangeAreaSet.add(configChangeArea);
			}
		}
	}
	
}
