package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * Adds an alias prefix to the common data source settings.
 */
public class DataSourceConfigWithAlias extends DataSourceConfig {

	private StringValue aliasPrefix;

	/**
	 * Method to fetch all values required for a data source with an alias prefix used by Interact.
	 * 
	 * @param dataSourceId config path of the data source
	 * @param required true value, to set NotNullOrEmptyStringValidator for the jndiName property
	 * @param partitionName interact config is partition specific
	 * @param cr config reader
	 * @param errors ConfigErrors
	 * @throws ConfigurationException
	 */
	@Override
	public void initialize(String dataSourceId, boolean required, String partitionName, ConfigReader cr, ConfigBeanSource beanSrc, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {

		// The common settings are read first, so the alias prefix is read under the same
		// dataSourceId and partition.
		super.initialize(dataSourceId, required, partitionName, cr, beanSrc, errors);

		aliasPrefix = cr.getStringValue(new PropertyPath(dataSourceId + "|aliasPrefix"), partitionName, null, errors);
	}

	/**
	 * @return the aliasPrefix
	 */
	public String getAliasPrefix() {
		// Valid only after initialize; otherwise aliasPrefix is null.
		return aliasPrefix.getValue();
	}
}
