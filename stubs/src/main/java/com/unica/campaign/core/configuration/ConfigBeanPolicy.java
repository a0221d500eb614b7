// Stand-in for the configuration framework's per-application reading rules (base path, partitions).
package com.unica.campaign.core.configuration;

public interface ConfigBeanPolicy {

	boolean enforceSinglePartition();

	String getBasePath();

	String getConfigReaderClassName();

	boolean usesPartitions();

	boolean useStrictPartitionChecking();

	boolean useAggressiveReads();
}
