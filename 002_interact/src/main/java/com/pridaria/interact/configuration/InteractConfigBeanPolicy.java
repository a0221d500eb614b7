package com.pridaria.interact.configuration;

import com.unica.campaign.core.configuration.ConfigBeanPolicy;

/**
 * Impl class for the configuration settings.<br />
 * All configurations will not be partition aware and will be read from the root level
 */
public class InteractConfigBeanPolicy implements ConfigBeanPolicy {

	@Override
	public boolean enforceSinglePartition() {
		return false;
	}

	@Override
	public String getBasePath() {
		// Every bean path is resolved relative to this root, for example "cacheManagement|Caches".
		return "Affinium|Interact";
	}

	@Override
	public String getConfigReaderClassName() {
		return null;
	}

	@Override
	public boolean usesPartitions() {
		return false;
	}

	@Override
	public boolean useStrictPartitionChecking() {
		return true;
	}

	@Override
	public boolean useAggressiveReads() {
		return true;
	}

}
