package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigChangeArea;

import java.util.EnumSet;
import java.util.Objects;

/**
 * Value snapshot of the settings every logging service shares: whether it logs, how it caches and
 * its cache thresholds. Subclasses add their own settings to equals and hashCode.
 */
public class ServicesSettingsConfig {

	private final boolean enableLog;
	private final String cacheType;
	private final LogCacheConfig cache;

	public ServicesSettingsConfig(boolean enableLog, String cacheType, LogCacheConfig cache) {
		this.enableLog = enableLog;
		this.cacheType = cacheType;
		this.cache = cache;
	}

	/**
	 * Adds the area to the set when the previous snapshot exists and differs from this one.
	 */
	public void verifyChanges(EnumSet<ConfigChangeArea> configChangeAreaSet, Object previousConfig, ConfigChangeArea configChangeArea) {
		// A null previous snapshot is a first load, not a change.
		if ((configChangeArea != null) && (previousConfig != null) && !this.equals(previousConfig)) {
			configChangeAreaSet.add(configChangeArea);
		}
	}

	@Override
	public int hashCode() {
		// Covers the same fields as equals, so equal snapshots hash alike.
		return Objects.hash(enableLog, cacheType, cache);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match, so snapshots of different subclasses never compare equal, even when
		// their shared settings match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServicesSettingsConfig other = (ServicesSettingsConfig) obj;
		return enableLog == other.enableLog && Objects.equals(cacheType, other.cacheType)
				&& Objects.equals(cache, other.cache);
	}
}
