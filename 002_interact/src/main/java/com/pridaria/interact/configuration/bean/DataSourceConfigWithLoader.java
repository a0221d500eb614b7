package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * Adds the loaderProperties sub-node settings to the common data source settings.
 */
public class DataSourceConfigWithLoader extends DataSourceConfig {

	private StringValue databaseName;
	private StringValue loaderCommandForAppend;
	private StringValue loaderControlFileTemplateForAppend;
	private StringValue loaderDelimiterForAppend;
	private BooleanValue loaderDelimiterAtEndForAppend;
	private BooleanValue loaderUserLocaleDP;

	/**
	 * Method to fetch all values required for a data source with loader properties used by Interact.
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

		// The base settings are read first, then every loader setting from the
		// "<dataSourceId>|loaderProperties" node.
		super.initialize(dataSourceId, required, partitionName, cr, beanSrc, errors);

		// The loader strings are read without validators, so empty values are accepted and passed
		// on as they are.
		databaseName = cr.getStringValue(new PropertyPath(dataSourceId + "|loaderProperties|databaseName"), partitionName, null, errors);

		loaderCommandForAppend = cr.getStringValue(new PropertyPath(dataSourceId + "|loaderProperties|loaderCommandForAppend"), partitionName, null, errors);

		loaderControlFileTemplateForAppend = cr.getStringValue(new PropertyPath(dataSourceId + "|loaderProperties|loaderControlFileTemplateForAppend"),
				partitionName, null, errors);

		loaderDelimiterForAppend = cr.getStringValue(new PropertyPath(dataSourceId + "|loaderProperties|loaderDelimiterForAppend"), partitionName, null, errors);

		// false is passed as the default for both boolean settings, so they read false when not
		// configured.
		loaderDelimiterAtEndForAppend = cr.getBooleanValue(new PropertyPath(dataSourceId + "|loaderProperties|loaderDelimiterAtEndForAppend"), partitionName, false,
				errors);

		loaderUserLocaleDP = cr.getBooleanValue(new PropertyPath(dataSourceId + "|loaderProperties|loaderUserLocaleDP"), partitionName, false, errors);
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName() {
		return databaseName.getValue();
	}

	/**
	 * @return the loaderCommandForAppend
	 */
	public String getLoaderCommandForAppend() {
		return loaderCommandForAppend.getValue();
	}

	/**
	 * @return the loaderControlFileTemplateForAppend
	 */
	public String getLoaderControlFileTemplateForAppend() {
		return loaderControlFileTemplateForAppend.getValue();
	}

	/**
	 * @return the loaderDelimiterForAppend
	 */
	public String getLoaderDelimiterForAppend() {
		return loaderDelimiterForAppend.getValue();
	}

	/**
	 * @return the loaderDelimiterAtEndForAppend
	 */
	public boolean getLoaderDelimiterAtEndForAppend() {
		return loaderDelimiterAtEndForAppend.getValue();
	}

	/**
	 * @return the loaderUserLocaleDP
	 */
	public boolean getLoaderUserLocaleDP() {
		return loaderUserLocaleDP.getValue();
	}
}
