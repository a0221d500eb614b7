/*
 * Collects the names of every configured cache manager and cache by listing the child keys of two
 * nodes under "cacheManagement". The lists stay null until initialize runs.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.List;

public class CacheManagementBean implements ConfigBean {

	public static final String CACHE_MANAGEMENT_PATH = "cacheManagement";

	private List<String> cacheMgrNames;
	private List<String> cacheNames;

	@Override
	public List getDependencies() {

		return Collections.EMPTY_LIST;
	}

	@Override
	public String getSubkeyEnumerationPath() {
		return null;

	}

	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException, EnvironmentException {
		// These are the same child keys that CacheManagerBean and CacheConfigurationBean are read
		// from.
		cacheMgrNames = reader.getBeanKeys(partitionName, new PropertyPath("cacheManagement|Cache Managers"));
		cacheNames = reader.getBeanKeys(partitionName, new PropertyPath("cacheManagement|Caches"));

	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}

	/**
	 * Returns the list exactly as the reader produced it, with no copy made.
	 */
	public List<String> getCacheMgrNames() {
		return cacheMgrNames;
	}

	public List<String> getCacheNames() {
		return cacheNames;
	}



}
