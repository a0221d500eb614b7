/*
 * Settings for one thread pool: initialize reads them from a ConfigReader, then the getters expose
 * them. equals and hashCode are declared again here because ThreadManagementConfig compares pools
 * by them.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * Bean to store config settings for a thread pool
 * 
 */
public interface ThreadPoolConfig {

	/**
	 * Must run before any getter. Each setting is looked up under keyPrefix within partitionName.
	 */
	void initialize(String keyPrefix, String partitionName,
			ConfigReader reader, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException;

	int getCorePoolSize();

	int getMaxPoolSize();

	int getKeepAliveTimeSecs();
	
	int getQueueCapacity();

	int getTermWaitSecs();

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

}
