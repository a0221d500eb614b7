// Stand-in for the configuration framework's list of the beans an application reads.
package com.unica.campaign.core.configuration;

import java.util.List;

public interface ConfigBeanManifest {

	enum LoadOrder {
		PARTITION_FIRST, PARTITION_LAST
	}

	List<ConfigBean> getBeans();

	List<ConfigBean> getPartitionSpecificBeans();

	List<ConfigBean> getNonPartitionSpecificBeans();

	LoadOrder getLoadOrder();

	void setLoadOrder(LoadOrder loadOrder);
}
