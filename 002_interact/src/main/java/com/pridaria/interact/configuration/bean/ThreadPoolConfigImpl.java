/*
 * Reads five settings for one thread pool from a ConfigReader under a caller-given key prefix and
 * keeps each as an IntValue. Every read is checked with a greater-than-zero validator. The getters
 * unwrap these to plain ints, so they only work after initialize has run: until then every field
 * is null and a getter throws NullPointerException. equals and hashCode compare the five IntValue
 * objects, so two instances count as equal exactly when IntValue's own equals says each pair
 * matches.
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
 * Bean to store config settings for a thread pool
 * 
 * 
 */
public class ThreadPoolConfigImpl implements ThreadPoolConfig {

	/**
	 * All five fields stay null until initialize assigns them. initialize may be called again, and
	 * each call replaces all five.
	 */
	private IntValue corePoolSize;
	private IntValue maxPoolSize;
	private IntValue keepAliveTimeSecs;
	private IntValue queueCapacity;
	private IntValue termWaitSecs;

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#initialize(java.lang.String, java.lang.String, com.unica.campaign.core.configuration.ConfigReader, com.unica.campaign.core.configuration.ConfigErrors)
	 */
	@Override
	public void initialize(String keyPrefix, String partitionName,
			ConfigReader reader, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {

		// every setting is required to be a positive value
		corePoolSize = reader
				.getIntValue(new PropertyPath(keyPrefix + "|corePoolSize"),
						partitionName, new GreaterThanZeroIntValidator(), errors);
		// Each path is keyPrefix, then "|", then the setting name. For example, keyPrefix
		// "pools|stats" reads "pools|stats|maxPoolSize". The same partitionName and errors object
		// go with every read, and the five reads do not depend on one another.
		maxPoolSize = reader
				.getIntValue(new PropertyPath(keyPrefix + "|maxPoolSize"),
						partitionName, new GreaterThanZeroIntValidator(), errors);
		keepAliveTimeSecs = reader.getIntValue(new PropertyPath(keyPrefix
				+ "|keepAliveTimeSecs"), partitionName, new GreaterThanZeroIntValidator(), errors);
		queueCapacity = reader
				.getIntValue(new PropertyPath(keyPrefix + "|queueCapacity"),
						partitionName, new GreaterThanZeroIntValidator(), errors);
		termWaitSecs = reader
				.getIntValue(new PropertyPath(keyPrefix + "|termWaitSecs"),
						partitionName, new GreaterThanZeroIntValidator(), errors);
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#getCorePoolSize()
	 */
	@Override
	public int getCorePoolSize() {
		// Unwraps the IntValue stored by initialize.
		return corePoolSize.getValue();
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#getMaxPoolSize()
	 */
	@Override
	public int getMaxPoolSize() {
		return maxPoolSize.getValue();
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#getKeepAliveTimeSecs()
	 */
	@Override
	public int getKeepAliveTimeSecs() {
		return keepAliveTimeSecs.getValue();
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#getQueueCapacity()
	 */
	@Override
	public int getQueueCapacity() {
		return queueCapacity.getValue();
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#getTermWaitSecs()
	 */
	@Override
	public int getTermWaitSecs() {
		return termWaitSecs.getValue();
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#hashCode()
	 */
	@Override
	public int hashCode() {
		// Fields are folded in the order core, keep-alive, max, queue, term, which differs from
		// their declaration order. What keeps this consistent with equals is that both use the
		// same five fields. A null field adds 0, so an uninitialized instance hashes to a fixed
		// value.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((corePoolSize == null) ? 0 : corePoolSize.hashCode());
		result = prime
				* result
				+ ((keepAliveTimeSecs == null) ? 0 : keepAliveTimeSecs
						.hashCode());
		result = prime * result
				+ ((maxPoolSize == null) ? 0 : maxPoolSize.hashCode());
		result = prime * result
				+ ((queueCapacity == null) ? 0 : queueCapacity.hashCode());
		result = prime * result
				+ ((termWaitSecs == null) ? 0 : termWaitSecs.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.configuration.bean.ThreadPoolConfig#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance is never equal to a ThreadPoolConfigImpl.
		if (getClass() != obj.getClass())
			return false;
		ThreadPoolConfigImpl other = (ThreadPoolConfigImpl) obj;
		// Two uninitialized instances are equal, because each pair of null fields passes.
		if (corePoolSize == null) {
			if (other.corePoolSize != null)
				return false;
		} else if (!corePoolSize.equals(other.corePoolSize))
			return false;
		if (keepAliveTimeSecs == null) {
			if (other.keepAliveTimeSecs != null)
				return false;
		} else if (!keepAliveTimeSecs.equals(other.keepAliveTimeSecs))
			return false;
		if (maxPoolSize == null) {
			if (other.maxPoolSize != null)
				return false;
		} else if (!maxPoolSize.equals(other.maxPoolSize))
			return false;
		if (queueCapacity == null) {
			if (other.queueCapacity != null)
				return false;
		} else if (!queueCapacity.equals(other.queueCapacity))
			return false;
		if (termWaitSecs == null) {
			if (other.termWaitSecs != null)
				return false;
		} else if (!termWaitSecs.equals(other.termWaitSecs))
			return false;
		return true;
	}

}
