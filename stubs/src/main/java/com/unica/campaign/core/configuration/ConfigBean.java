// Stand-in for the configuration framework's bean contract: a bean reads its settings from a ConfigReader.
package com.unica.campaign.core.configuration;

import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.List;

public interface ConfigBean {

	List getDependencies();

	/** Null for a single bean; else the category whose child categories each get a bean. */
	String getSubkeyEnumerationPath();

	void initialize(String subKey, String partitionName, ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException, EnvironmentException;

	boolean isUnderPartition();
}
