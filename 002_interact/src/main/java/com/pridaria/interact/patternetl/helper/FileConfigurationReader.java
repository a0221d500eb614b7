package com.pridaria.interact.patternetl.helper;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.unica.campaign.core.dao.dbspecific.DatabaseTypes.SUPPORTED_DB_TYPES;
import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.app.EngineConstants;
import com.pridaria.interact.patternetl.app.conf.Configuration;
import com.pridaria.interact.patternetl.app.conf.ConfigurationConstants;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.app.conf.IConfigurationReader;
import com.pridaria.interact.patternetl.dao.config.JobConfiguration;
import com.pridaria.interact.patternetl.exception.InvalidConfigException;
import com.pridaria.interact.patternetl.util.ConnectionData;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.MessagesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds an IConfiguration from the properties file named by the com.ibm.interact.evpatetl.conf
 * system property. The keys are the ones FileConfigurationWriter writes back, so passwords are
 * read in their encrypted form and decrypted here.
 */
public class FileConfigurationReader implements IConfigurationReader
{
	/**
	 * Set only after a complete load, so a failed read leaves the previous properties in place,
	 * and the value is null before the first successful read.
	 */
	private Properties properties = null;
	private Configuration config = null;

	private static final InteractLogger logger = InteractLogger.getLogger(FileConfigurationReader.class);

	@Override
	public IConfiguration read() throws InvalidConfigException
	{
		// File and configuration are read afresh on every call, like the platform reader.
		readConfigFile();
		// A new Configuration on every read; readETLJobSettings and readAudienceLevels write into
		// this one.
		config = new Configuration();
		readETLJobSettings();
		config.setTargetConData(readConnectionData("TargetDS", ConfigurationConstants.getTargetDSServergroupPropertyName(),
				ConfigurationConstants.getTargetDSDriverPropertyName(), ConfigurationConstants.getTargetDSServerurlPropertyName(),
				ConfigurationConstants.getTargetDSUserPropertyName(), ConfigurationConstants.getTargetDSPasswordPropertyName()));
		config.setRuntimeConnectionData(readConnectionData("RuntimeDS", ConfigurationConstants.getRtDSServergroupPropertyName(),
				ConfigurationConstants.getRtDSDriverPropertyName(), ConfigurationConstants.getRtDSServerurlPropertyName(),
				ConfigurationConstants.getRtDSUserPropertyName(), ConfigurationConstants.getRtDSPasswordPropertyName()));
		// One pool size in the file serves both data sources; absent keeps the defaults.
		int temp = getIntegerProperty(ConfigurationConstants.getConPoolSizeElementName());
		// -1 also stands for a value that is not a number, so a pool size written as -1 or "ten"
		// keeps the defaults.
		if(temp != -1)
		{
			config.setRTDSConnectionPoolSize(temp);
			config.setTargetDSConnectionPoolSize(temp);
		}
		readAudienceLevels();
		return config;
	}

	/**
	 * The properties of the last read, handed to FileConfigurationWriter when credentials are saved.
	 */
	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Tries the path on the file system first, then as a class-path resource.
	 */
	private void readConfigFile() throws InvalidConfigException
	{
		String configFilePath = System.getProperty(EngineConstants.ENGINE_CONFIG_FILE);
		if(configFilePath == null || configFilePath.isEmpty())
			throw new InvalidConfigException("Configuration file location is not provided. Please set system property: " + EngineConstants.ENGINE_CONFIG_FILE);

		InputStream is = null;
		try
		{
			File f = new File(configFilePath);
			is = f.isFile() ? new FileInputStream(f) : getClass().getResourceAsStream(configFilePath);
			// This exception is not caught by the IOException handler below; the finally block
			// still runs and closes nothing, since the stream is null.
			if(is == null)
				throw new InvalidConfigException("Configuration file cannot be loaded: " + configFilePath);
			Properties props = new Properties();
			props.load(is);
			properties = props;
		}
		catch(IOException e)
		{
			throw new InvalidConfigException("Configuration file cannot be loaded: " + configFilePath, e);
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
					// A close failure is only logged, because the properties have already been
					// loaded.
					logger.debug("Error in closing configuration file", e);
				}
			}
		}
	}

	/**
	 * The port is mandatory; every other setting keeps the Configuration's default when absent or
	 * not a number.
	 */
	private void readETLJobSettings() throws InvalidConfigException
	{
		int communicationPort = getIntegerProperty(ConfigurationConstants.getCommunicationPortPropertyName());
		// The port must be present and must parse as an int; a value like "8080x" stops the read
		// just as a missing key does.
		if(communicationPort == -1)
		{
			GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.missingportnuminconfig"));
			throw new InvalidConfigException("Missing Communication Port number from configuration file");
		}
		config.setCommPort(communicationPort);
		// An absent key gives false here, as it does for run-once-a-day and advanced patterns.
		config.setRequireAuthentication(getBooleanProperty(ConfigurationConstants.getRequireAuthenticationPropertyName()));
		// Start and end times are passed on raw: untrimmed, and null when absent.
		config.setPrefStartTime(properties.getProperty(ConfigurationConstants.getPrefStartTimePropertyName()));
		config.setPrefEndTime(properties.getProperty(ConfigurationConstants.getPrefEndTimePropertyName()));
		config.setRunOnceADay(getBooleanProperty(ConfigurationConstants.getRunOnceADayPropertyName()));

		int temp = getIntegerProperty(ConfigurationConstants.getProcessSleepIntervalInMinutesPropertyName());
		if(temp != -1)
			config.setProcessSleepIntervalInMinutes(temp);

		// Each of the following limits is set only when it parses, and otherwise keeps the
		// JobConfiguration's own value.
		JobConfiguration etlJbSettings = config.getJobConfiguration();
		temp = getIntegerProperty(ConfigurationConstants.getMaxJDBCFetchBatchSizePropertyName());
		if(temp != -1)
			etlJbSettings.setFetchSize(temp);
		temp = getIntegerProperty(ConfigurationConstants.getMaxInsertBatchSizePropertyName());
		if(temp != -1)
			etlJbSettings.setMaxInsertSize(temp);
		temp = getIntegerProperty(ConfigurationConstants.getProcessingQueueLengthPropertyName());
		if(temp != -1)
			etlJbSettings.setProcessingQueueLength(temp);
		temp = getIntegerProperty(ConfigurationConstants.getMaxFetchProcessPatStateBlobsPropertyName());
		if(temp != -1)
			etlJbSettings.setMaxPatternStateBlobToProcess(temp);
		temp = getIntegerProperty(ConfigurationConstants.getMaxPatStateToUpdatePropertyName());
		if(temp != -1)
			etlJbSettings.setMaxPatternStatesToUpdate(temp);

		config.setProcessAdvancedPatterns(getBooleanProperty(ConfigurationConstants.getProcessAdvancedPatternsName()));
		String script = properties.getProperty(ConfigurationConstants.getCompletionScriptElementName());
		// An empty script value is still set; only a missing key keeps the default.
		if(script != null)
			config.setCompletionNotificationScript(script);
		String audienceIDSep = properties.getProperty(ConfigurationConstants.getAudIDSepElementName());
		if(audienceIDSep != null)
			config.setAudIdSep(audienceIDSep);
	}

	/**
	 * The file holds one database type (target.ds.databaseType) and one pair of retry settings,
	 * used for both data sources. As in the platform reader, a decrypt failure is only logged,
	 * MySQL or MariaDB gives MYSQL and an unsupported type falls back to SQL Server.
	 */
	private ConnectionData readConnectionData(String defaultName, String nameProp, String driverProp, String urlProp,
			String userProp, String passwdProp)
	{
		String name = properties.getProperty(nameProp);
		// An empty or missing name gives "TargetDS" or "RuntimeDS".
		if(name == null || name.isEmpty())
			name = defaultName;
		String passwd = null;
		try
		{
			passwd = PasswordManager.getInstance().decrypt(properties.getProperty(passwdProp));
		}
		catch(Exception e)
		{
			// On failure, passwd stays null and the ConnectionData is still built, without a
			// password.
			logger.error("Error in decrypting password while reading configuration.", e);
		}
		// Retry period and delay are read from shared keys, so both data sources get the same
		// values, including -1 when absent.
		ConnectionData conData = new ConnectionData(name, properties.getProperty(driverProp), properties.getProperty(urlProp),
				properties.getProperty(userProp), passwd,
				getIntegerProperty(ConfigurationConstants.getDSConRetryPeriodElementName()),
				getIntegerProperty(ConfigurationConstants.getDSConRetryDelayElementName()));
		String sdbType = properties.getProperty(ConfigurationConstants.getTargetDatabaseTypePropertyName());
		// MariaDB, in any case, is mapped here, before the lookup, so "mariadb" gives MYSQL.
		SUPPORTED_DB_TYPES dbType = "MariaDB".equalsIgnoreCase(sdbType) ? SUPPORTED_DB_TYPES.MYSQL : DatabaseTypes.getDBTypeAsEnum(sdbType);
		// Any other result, including null for an unrecognized or missing type, becomes SQLSERVER.
		if(dbType != SUPPORTED_DB_TYPES.DB2 && dbType != SUPPORTED_DB_TYPES.ORACLE && dbType != SUPPORTED_DB_TYPES.MYSQL)
			dbType = SUPPORTED_DB_TYPES.SQLSERVER;
		conData.setDbType(dbType);
		return conData;
	}

	/**
	 * Each "audlevel.evpatstate.<audience level> = <pattern state table>" entry adds one mapping.
	 */
	private void readAudienceLevels()
	{
		String prefix = ConfigurationConstants.getAudlevelPatstateTablePrefix();
		for(String key : properties.stringPropertyNames())
		{
			// A key equal to the prefix alone is skipped. The level name is taken as written; only
			// the table name is trimmed. Key order is not file order.
			if(key.startsWith(prefix) && key.length() > prefix.length())
				config.addAudLevelToStateTableMapping(key.substring(prefix.length()), properties.getProperty(key).trim());
		}
	}

	/**
	 * -1 when the property is absent or not a number.
	 */
	private int getIntegerProperty(String propName)
	{
		String propString = properties.getProperty(propName);
		if(propString == null)
			return -1;
		try
		{
			// Trimmed first, so " 8080 " gives 8080; "8080.0", "1e3" or a value beyond int range
			// gives -1.
			return Integer.parseInt(propString.trim());
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * "yes" or "true" in any case give true; anything else, or absent, gives false.
	 */
	private boolean getBooleanProperty(String propName)
	{
		String propString = properties.getProperty(propName);
		// E.g. " Yes " gives true; "1" or "on" gives false.
		return propString != null && (propString.trim().equalsIgnoreCase("yes") || propString.trim().equalsIgnoreCase("true"));
	}
}
