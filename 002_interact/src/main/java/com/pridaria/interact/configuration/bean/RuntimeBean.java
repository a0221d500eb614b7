/*
 * Loads global Interact settings from a ConfigReader into typed value holders and nested
 * data-source, ID-type and logging configs, then exposes them through getters. initialize reads
 * the scalar settings under the "general" path first, then hands each nested config its own path
 * prefix and a required flag, along with the same reader, partition name and error collector. The
 * value getters unwrap holders that only initialize assigns, so initialize must run before them.
 * The nested configs exist from construction and are filled in place.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.NotNullOrEmptyStringValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.List;

/**
 * Global configuration settings.
 */
public class RuntimeBean implements ConfigBean {

    /**
     * Value holders left null until initialize assigns them from the reader.
     */
    private StringValue log4jConfig;
    private BooleanValue tokenAuthenticationAPI;
    private StringValue asmUserForDefaultLocale;
    private IntValue configRefreshInMin;
    private StringValue applicationContextLocation;

    /**
     * Created eagerly so the data-source getters return the same objects before and after
     * initialize, which only populates them.
     */
    private DataSourceConfigWithAlias prodUserDataSource = new DataSourceConfigWithAlias();
    private DataSourceConfig learningTablesDataSource = new DataSourceConfig();
    private DataSourceConfigWithLoader systemTablesDataSource = new DataSourceConfigWithLoader();
    private DataSourceConfigWithAlias testRunDataSource = new DataSourceConfigWithAlias();
    private DataSourceConfig contactResponseHistoryDataSource = new DataSourceConfig();

    private IDsByTypeConfig idsByTypeConfig = new IDsByTypeConfigImpl();
    private LoggingConfig loggingCfg = new LoggingConfig();
    
    private BooleanValue enableSessionLevelDebug;

    @Override
    public List<ConfigBean> getDependencies() {
        // No other beans need to be initialized before this one.
        return Collections.emptyList();
    }

    @Override
    public String getSubkeyEnumerationPath() {
        return null;
    }

    @Override
    public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException, EnvironmentException {
        
        log4jConfig = reader.getStringValue(new PropertyPath("general|log4jConfig"), 
                partitionName, null, errors);
        // Token authentication defaults to off when the property is absent.
        tokenAuthenticationAPI = reader.getBooleanValue(new PropertyPath("general|API|tokenAuthentication"), 
                partitionName, Boolean.FALSE, errors);
        // Validated to reject a null or empty user name; the outcome is reported through errors.
        asmUserForDefaultLocale = reader.getStringValue(new PropertyPath("general|asmUserForDefaultLocale"),
                partitionName, new NotNullOrEmptyStringValidator(), errors);
        // Defaults to an empty string rather than null.
        applicationContextLocation = reader.getStringValue(new PropertyPath("general|applicationContextLocation"), 
                partitionName, "", null, errors);
        // Defaults to 0 minutes when the property is not set.
        configRefreshInMin = reader.getIntValue(new PropertyPath("general|configurationRefreshInMins"), 
                partitionName, 0, null, errors);
        // Session-level debug defaults to on, unlike token authentication.
        enableSessionLevelDebug = reader.getBooleanValue(new PropertyPath("general|enableSessionLevelDebug"), 
                partitionName, Boolean.TRUE, errors);
        
        // Passes true, so the production user source is required.
        prodUserDataSource.initialize("general|prodUserDataSource", true, partitionName,
                reader, otherBeanSource, errors);
        
        // Read from the offerserving section because it decides whether the learning-tables source
        // below is required.
        final String optimizationType = reader.getDropdownValue(
                new PropertyPath("offerserving|optimizationType"), partitionName, null, errors).getValue();
        
        // The learning-tables source is required unless optimizationType is exactly "NoLearning";
        // the comparison is case-sensitive, and a null dropdown value leaves it required.
        learningTablesDataSource.initialize("general|learningTablesDataSource", !"NoLearning".equals(optimizationType),
                partitionName, reader, otherBeanSource, errors);
        // The system tables source is always required.
        systemTablesDataSource.initialize("general|systemTablesDataSource", true, partitionName,
                reader, otherBeanSource, errors);
        // Passes false, so the test-run source and the contact and response history source are
        // optional.
        testRunDataSource.initialize("general|testRunDataSource", false, partitionName,
                reader, otherBeanSource, errors);
        contactResponseHistoryDataSource.initialize("general|contactAndResponseHistoryDataSource", false, partitionName,
                reader, otherBeanSource, errors);
        
        // Each nested config reads its own subtree from the same partition and reports into the
        // same errors.
        idsByTypeConfig.initialize("general|idsByType", partitionName, reader, errors);
        
        loggingCfg.initialize("general|centralizedLogger", partitionName, reader, errors);
	}
    
    @Override
    public boolean isUnderPartition() {
        // Reports that this bean is not under a partition, even though partitionName is still
        // passed to every read.
        return false;
    }
    
    public String getLog4jConfig() {
		return log4jConfig.getValue();
	}

    public boolean getTokenAuthenticationAPI() {
        return tokenAuthenticationAPI.getValue();
    }

    /**
     * Unwraps to a primitive int; with no configured value this is the 0 default.
     */
    public int getConfigurationRefreshIntervalInMin() {
        return configRefreshInMin.getValue();
    }

	public String getAsmUserForDefaultLocale() {
		return asmUserForDefaultLocale.getValue();
	}

	public DataSourceConfigWithAlias getProdUserDataSource() {
		return prodUserDataSource;
	}

	public DataSourceConfigWithAlias getTestRunDataSource() {
		return testRunDataSource;
	}

	public DataSourceConfig getContactResponseHistoryDataSource() {
		return contactResponseHistoryDataSource;
	}

	public DataSourceConfigWithLoader getSystemTablesDataSource() {
		return systemTablesDataSource;
	}

	public DataSourceConfig getLearningTablesDataSource() {
		return learningTablesDataSource;
	}

	public IDsByTypeConfig getIDsByTypeConfig() {
		return idsByTypeConfig;
	}

	public String getApplicationConfigLocation() {
		// Unlike the other value getters, this one is null-checked and returns null before
		// initialize has run.
		return applicationContextLocation == null ? null : applicationContextLocation.getValue();
	}

	public LoggingConfig getLoggingConfig() {
		return loggingCfg;
	}

	/**
	 * Returned as a boxed Boolean, while getTokenAuthenticationAPI returns a primitive.
	 */
	public Boolean getEnableSessionLevelDebug() {
		return enableSessionLevelDebug.getValue();
	}

	/**
	 * Replaces the holder that initialize read, so later getEnableSessionLevelDebug calls read
	 * from the new holder.
	 */
	public void setEnableSessionLevelDebug(BooleanValue enableSessionLevelDebug) {
		this.enableSessionLevelDebug = enableSessionLevelDebug;
	}

}
