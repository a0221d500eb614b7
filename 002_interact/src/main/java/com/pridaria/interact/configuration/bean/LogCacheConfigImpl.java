/*
 * Reads a log cache's size threshold and insert period from the configuration under a
 * caller-supplied key prefix. It also derives the initial capacity and load factor for the cache's
 * table from the threshold. initialize must run before any getter, because the threshold getters
 * unwrap values that only it assigns.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * A definitive representation of a log cache configured in config bean.
 */
public class LogCacheConfigImpl implements LogCacheConfig {

	/**
	 * These stay as configuration value wrappers. The getters unwrap them on every call instead of
	 * caching plain ints.
	 */
	private IntValue threshold;
	private IntValue insertPeriodInSecs;

	private int initialCapacity;
	private float loadFactor;

	@Override
	public void initialize(String keyPrefix, String partitionName,
			ConfigReader reader, ConfigErrors errors)
					throws ConfigurationException, EnvironmentException {
		// Keys are the prefix plus a suffix; for example, a prefix "a|b" reads "a|b|threshold".
		// Both values must be greater than zero, and any violation is recorded in errors.
		threshold = reader.getIntValue(
				new PropertyPath(keyPrefix + "|threshold"), partitionName,
				new GreaterThanZeroIntValidator(), errors);
		insertPeriodInSecs = reader.getIntValue(
				new PropertyPath(keyPrefix + "|insertPeriodInSecs"),
				partitionName, new GreaterThanZeroIntValidator(), errors);
		// Allocate all the capacity immediately to avoid rehashing
		initialCapacity = threshold.getValue();
		// With a load factor of 1.0 and a capacity equal to the threshold, the table grows only
		// once it holds more entries than the threshold. For example, a threshold of 500 gives
		// room for all 500 entries.
		loadFactor = 1.0f;
	}

	@Override
	public int getThreshold() {
		return threshold.getValue();
	}

	@Override
	public int getInsertPeriodInSecs() {
		return insertPeriodInSecs.getValue();
	}

	@Override
	public int getInitialCapacity() {
		return initialCapacity;
	}

	@Override
	public float getLoadFactor() {
		return loadFactor;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + initialCapacity;
		result = prime * result
				+ ((insertPeriodInSecs == null) ? 0 : insertPeriodInSecs.hashCode());
		// floatToIntBits makes the hash agree with the bitwise float comparison in equals.
		result = prime * result + Float.floatToIntBits(loadFactor);
		result = prime * result
				+ ((threshold == null) ? 0 : threshold.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogCacheConfigImpl other = (LogCacheConfigImpl) obj;
		if (initialCapacity != other.initialCapacity)
			return false;
		if (insertPeriodInSecs == null) {
			if (other.insertPeriodInSecs != null)
				return false;
		} else if (!insertPeriodInSecs.equals(other.insertPeriodInSecs))
			return false;
		if (Float.floatToIntBits(loadFactor) != Float
				.floatToIntBits(other.loadFactor))
			return false;
		if (threshold == null) {
			if (other.threshold != null)
				return false;
		} else if (!threshold.equals(other.threshold))
			return false;
		return true;
	}

}
