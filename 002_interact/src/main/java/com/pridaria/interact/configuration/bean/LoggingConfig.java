/*
 * Reads the centralized logging switch and its batching limits under a caller-supplied key prefix,
 * then keeps them as plain values. Batching is limited by count (maxBatchSize) and by delay
 * (maxDelayInSec). The getters return defaults until initialize has run. equals and hashCode
 * compare all three settings.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * A definitive representation of the logging configuration defined in config
 * beans.
 *
 */
public class LoggingConfig {

	private boolean enableCentralizedLogging;
	private int maxBatchSize; // Max number of logs to send to centralized
								// logging in one batch
	private int maxDelayInSec; // Max number of seconds of delay to send logs to
								// centralized logging after
	// a log is received

	public void initialize(String keyPrefix, String partitionName,
			ConfigReader reader, ConfigErrors errors)
					throws ConfigurationException, EnvironmentException {
		// Keys are built from the prefix; for example, "x" reads "x|enabled". Each value is
		// unwrapped right away, so later config changes are not seen.
		enableCentralizedLogging = reader.getBooleanValue(
				new PropertyPath(keyPrefix + "|enabled"), partitionName, errors)
				.getValue();
		// The validator requires at least 0, so a batch size of 0 passes. The delay below requires
		// at least 1 second.
		maxBatchSize = reader
				.getIntValue(
						new PropertyPath(keyPrefix + "|maxBatchSize"),
						partitionName, new NotLessThanIntValidator(0), errors)
						.getValue();
		maxDelayInSec = reader
				.getIntValue(
						new PropertyPath(keyPrefix + "|maxDelayInSec"),
						partitionName, new NotLessThanIntValidator(1), errors)
						.getValue();
	}

	public boolean isEnableCentralizedLogging() {
		return enableCentralizedLogging;
	}

	public int getMaxBatchSize() {
		return maxBatchSize;
	}

	public int getMaxDelayInSec() {
		return maxDelayInSec;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 match Boolean.hashCode for true and false, which keeps this hash
		// consistent with the field-by-field equals below.
		result = prime * result + (enableCentralizedLogging ? 1231 : 1237);
		result = prime * result + maxBatchSize;
		result = prime * result + maxDelayInSec;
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
		LoggingConfig other = (LoggingConfig) obj;
		if (enableCentralizedLogging != other.enableCentralizedLogging)
			return false;
		if (maxBatchSize != other.maxBatchSize)
			return false;
		if (maxDelayInSec != other.maxDelayInSec)
			return false;
		return true;
	}

}
