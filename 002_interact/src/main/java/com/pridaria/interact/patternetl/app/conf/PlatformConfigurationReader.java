/*
 * Builds an in-memory Configuration for the pattern-state ETL job from the platform configuration
 * tree, addressing each setting by a pipe-separated element path rooted at the ETL configuration
 * element plus the given configuration name. read() creates a new Configuration and fills it in a
 * fixed order: job settings, target data source, runtime data source, audience-level-to-table
 * mappings, then report settings. For each data source, the login and password come from
 * DbAccessManager for the given user, and the password is decrypted before it is stored. A null or
 * empty configuration name, a missing communication port, or no database access for the user stops
 * the read with InvalidConfigException.
 */
package com.pridaria.interact.patternetl.app.conf;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes.SUPPORTED_DB_TYPES;
import com.unica.manager.exceptions.DbAccessException;
import com.unica.manager.security.DbAccessManager;
import com.unica.manager.security.datamodel.DbAccess;
import com.unica.manager.utils.PasswordManager;
import com.pridaria.interact.configuration.ConfigurationUtils;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.dao.config.JobConfiguration;
import com.pridaria.interact.patternetl.exception.InvalidConfigException;
import com.pridaria.interact.patternetl.util.CategoryConfigurationUtils;
import com.pridaria.interact.patternetl.util.ConnectionData;
import com.pridaria.interact.patternetl.util.ExtendedConfigurationUtils;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.MessagesUtil;

import java.util.Iterator;
import java.util.List;

public class PlatformConfigurationReader implements IConfigurationReader
{
	private final String configName;
	private final String affUser;
	/**
	 * Shared target of every read method; it stays null until read() assigns it, so the private
	 * readers and initializeConfig() depend on read() running first.
	 */
	private Configuration config = null;
	
	private static final InteractLogger logger =  InteractLogger.getLogger(PlatformConfigurationReader.class);
			
	public PlatformConfigurationReader(final String configName, final String affUser)
	{
		this.configName = configName;
		this.affUser = affUser;
	}
	
	/**
	 * Each call discards the previous result and builds a new Configuration. If a step throws, the
	 * partly filled object stays in the field but is never returned.
	 */
	@Override
	public IConfiguration read() throws InvalidConfigException
	{
		config = new Configuration();
		initializeConfig();
		return config;
	}
	
	/**
	 * readETLJobSettings runs first because it checks the configuration name, so a null or empty
	 * name fails before any data-source lookup or password decryption.
	 */
	void initializeConfig() throws InvalidConfigException
	{
		readETLJobSettings(configName);
		readConnectionData(configName, "Target", affUser);
		readConnectionData(configName, "Runtime", affUser);
		readAudienceLevels(affUser);
		readReportConfig(configName);
	}
	
	/**
	 * Builds the path prefix from option, for example root|cfg|<target prefix>| for "Target". Any
	 * other string gets the runtime prefix, but only "Target" and "Runtime" reach a branch, so
	 * other strings build a path and read nothing. A branch runs only when that connection is
	 * still unset on config, so a second call for the same option leaves the existing connection
	 * unchanged.
	 */
	private void readConnectionData(final String configName, final String option, final String affUser) throws InvalidConfigException
	{
			String elementPathofSpecificConfig = null;
			String dbuser = null;
			String dbpasswd = null;
			String dbDrcyptedpasswd = null;
			if(option.equals("Target"))
				elementPathofSpecificConfig = ConfigurationConstants.getPatternStateETLConfigElementPath() + "|" + configName + "|" + 
				ConfigurationConstants.getTargetDsPrefixElm() + "|";	
			else
				elementPathofSpecificConfig = ConfigurationConstants.getPatternStateETLConfigElementPath() + "|" + configName + "|" + 
				ConfigurationConstants.getRuntimeDsPrefixElm() + "|";
			
			ConnectionData targetConData = config.getTargetConnectionData();
			ConnectionData runtimeDS = config.getRuntimeConnectionData();		
			//read target pattern DS information if not set before.
			if(targetConData == null && option.equals("Target"))
			{	
				String elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDsgDsnamePropertyName();
				String dsname = ConfigurationUtils.getElementStringValue(elementPath, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGDriverPropertyName();
				String driver = ConfigurationUtils.getElementStringValue(elementPath, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGServerurlPropertyName();
				String serverURL = ConfigurationUtils.getElementStringValue(elementPath, true);
				// Looks up credentials for the configured data-source name under affUser; this
				// throws InvalidConfigException when the user has no access.
				DbAccess platformDBaccess = getDataSourceAuthInfo(affUser, dsname);
				dbuser = platformDBaccess.getDbLogin();
				dbpasswd = platformDBaccess.getDbPassword();
				// A decryption failure is only logged, so the ConnectionData is still built, with
				// a null password.
				try
				{
					dbDrcyptedpasswd = PasswordManager.getInstance().decrypt(dbpasswd);
				}
				catch(Exception e)
				{
					logger.error("Error in decrypting password while reading configuration.", e);
				}
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSConRetryPeriodElementName();
				// Retry period and delay fall back to -1 when the element yields nothing.
				int connectionRetryPeriod = (int) ConfigurationUtils.getElementIntValue(elementPath, -1, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSConRetryDelayElementName();
				int connectionRetryDelay = (int) ConfigurationUtils.getElementIntValue(elementPath, -1, true);
				targetConData = new ConnectionData(dsname, driver, serverURL, dbuser, dbDrcyptedpasswd, connectionRetryPeriod, connectionRetryDelay);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDsgDatabaseType();
				String sdbType = ExtendedConfigurationUtils.getElementDropDownValue(elementPath, true);
				// Matching ignores case, and both MySQL and MariaDB map to MYSQL. Any unrecognised
				// value falls back to SQLSERVER, so a typo such as "Oracl" silently becomes SQL
				// Server.
				SUPPORTED_DB_TYPES dbType;
				if(sdbType.compareToIgnoreCase("SQLServer") == 0)
					dbType = SUPPORTED_DB_TYPES.SQLSERVER;
				else if(sdbType.compareToIgnoreCase("DB2") == 0)
					dbType = SUPPORTED_DB_TYPES.DB2;
				else if(sdbType.compareToIgnoreCase("Oracle") == 0)
					dbType = SUPPORTED_DB_TYPES.ORACLE;
				else if(sdbType.compareToIgnoreCase("MySQL") == 0 || sdbType.compareToIgnoreCase("MariaDB") == 0)
					dbType = SUPPORTED_DB_TYPES.MYSQL;
				else
					dbType = SUPPORTED_DB_TYPES.SQLSERVER;
				
				targetConData.setDbType(dbType);
				// The connection is stored before the pool size and schema are read, so it stays
				// on config even if a later read fails.
				config.setTargetConData(targetConData);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getConPoolSizeElementName();
				// The pool size falls back to 2, passed as a double because getElementIntValue
				// takes a double default, and the result is cast back to int.
				double defaultval = 2;
				int targetDSConPoolSize = (int) ConfigurationUtils.getElementIntValue(elementPath, defaultval, true);
				config.setTargetDSConnectionPoolSize(targetDSConPoolSize);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGSchemaPropertyName();
				String targetDSSchemaName = ConfigurationUtils.getElementStringValue(elementPath, true);
				config.setTargetDSSchemaName(targetDSSchemaName);
			}
			//read run time DS information if not set before.
			else if(runtimeDS == null && option.equals("Runtime"))
			{
				String elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDsgDsnamePropertyName();
				String dsname = ConfigurationUtils.getElementStringValue(elementPath, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGDriverPropertyName();
				String driver = ConfigurationUtils.getElementStringValue(elementPath, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGServerurlPropertyName();
				String serverURL = ConfigurationUtils.getElementStringValue(elementPath, true);
				DbAccess platformDBaccess = getDataSourceAuthInfo(affUser, dsname);
				dbuser = platformDBaccess.getDbLogin();
				dbpasswd = platformDBaccess.getDbPassword();
				try
				{
					dbDrcyptedpasswd = PasswordManager.getInstance().decrypt(dbpasswd);
				}
				catch(Exception e)
				{
					logger.error("Error in decrypting password while reading configuration.", e);
				}
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSConRetryPeriodElementName();
				int connectionRetryPeriod = (int) ConfigurationUtils.getElementIntValue(elementPath, -1, true);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSConRetryDelayElementName();
				int connectionRetryDelay = (int) ConfigurationUtils.getElementIntValue(elementPath, -1, true);
				
				runtimeDS = new ConnectionData(dsname, driver, serverURL, dbuser, dbDrcyptedpasswd, connectionRetryPeriod, connectionRetryDelay);
				elementPath = new String(elementPathofSpecificConfig + ConfigurationConstants.getDsgDatabaseType());
				String sdbType = ExtendedConfigurationUtils.getElementDropDownValue(elementPath, true);
				SUPPORTED_DB_TYPES dbType;
				if(sdbType.compareToIgnoreCase("SQLServer") == 0)
					dbType = SUPPORTED_DB_TYPES.SQLSERVER;
				else if(sdbType.compareToIgnoreCase("DB2") == 0)
					dbType = SUPPORTED_DB_TYPES.DB2;
				else if(sdbType.compareToIgnoreCase("Oracle") == 0)
					dbType = SUPPORTED_DB_TYPES.ORACLE;
				else if(sdbType.compareToIgnoreCase("MySQL") == 0 || sdbType.compareToIgnoreCase("MariaDB") == 0)
					dbType = SUPPORTED_DB_TYPES.MYSQL;
				else
					dbType = SUPPORTED_DB_TYPES.SQLSERVER;
				runtimeDS.setDbType(dbType);
				config.setRuntimeConnectionData(runtimeDS);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getConPoolSizeElementName();
				// The runtime pool size also falls back to 2, here written as an int literal that
				// widens to double.
				int rtDSConPoolSize = (int) ConfigurationUtils.getElementIntValue(elementPath, 2, true);
				config.setRTDSConnectionPoolSize(rtDSConPoolSize);
				elementPath = elementPathofSpecificConfig + ConfigurationConstants.getDSGSchemaPropertyName();
				String rtDSSchemaName = ConfigurationUtils.getElementStringValue(elementPath, true);
				config.setRtDSSchemaName(rtDSSchemaName);
			}
	}
	
	/**
	 * Reads the top-level job settings. The port is mandatory: a value of -1 means it is absent
	 * and aborts the read. For the other numeric settings, -1 means keep what is already set.
	 * Several fallbacks are the JobConfiguration's current values, so a missing element leaves
	 * that value unchanged.
	 */
	private void readETLJobSettings(String configName) throws InvalidConfigException 
	{
		if(configName != null && !configName.isEmpty())
		{
			String elementPathofSpecificConfig = ConfigurationConstants.getPatternStateETLConfigElementPath() + "|" + configName + "|";
			String elementPath = elementPathofSpecificConfig + ConfigurationConstants.getCommunicationPortPropertyName();			
			int communicationPort = (int) ConfigurationUtils.getElementIntValue(elementPath, -1, true);
			if(communicationPort == -1)
			{
				GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.missingportnuminconfig"));
				throw new InvalidConfigException("Missing Communication Port number from configuration file");
			}
			
			config.setCommPort(communicationPort);
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getRequireAuthenticationPropertyName();
			
			// Authentication defaults to true when the element is absent.
			config.setRequireAuthentication(ConfigurationUtils.getElementBooleanValue(elementPath, true, true));
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getPrefStartTimePropertyName();
			config.setPrefStartTime(ConfigurationUtils.getElementStringValue(elementPath, true));
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getPrefEndTimePropertyName();
			config.setPrefEndTime(ConfigurationUtils.getElementStringValue(elementPath, true));
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getRunOnceADayPropertyName();
			// Only the radio value "Yes", in any case, turns on run-once-a-day; every other value
			// turns it off.
			config.setRunOnceADay(ConfigurationUtils.getElementRadioValue(elementPath, true).equalsIgnoreCase("Yes"));
			
			// The sleep interval falls back to 40 minutes. An explicit -1 is skipped, so the
			// Configuration keeps its own value.
			int temp = (int) ConfigurationUtils.getElementIntValue(elementPathofSpecificConfig 
					+ ConfigurationConstants.getProcessSleepIntervalInMinutesPropertyName(), 40.0, true);
			if(temp != -1)
				config.setProcessSleepIntervalInMinutes(temp);
			
			JobConfiguration etlJbSettings = config.getJobConfiguration();
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getMaxJDBCFetchBatchSizePropertyName();
			// The fallback is the current fetch size, so with no element the value read back
			// equals what is already set and the setter writes the same number.
			temp = (int) ConfigurationUtils.getElementIntValue(elementPath, etlJbSettings.getFetchSize(), true);
			if(temp != -1)
				etlJbSettings.setFetchSize(temp);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getMaxInsertBatchSizePropertyName();
			temp = (int) ConfigurationUtils.getElementIntValue(elementPath,etlJbSettings.getMaxInsertSize(), true);
			if(temp!=-1)
				etlJbSettings.setMaxInsertSize(temp);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getProcessingQueueLengthPropertyName();
			// The queue length falls back to 20000 rather than to the JobConfiguration's current
			// value.
			temp = (int) ConfigurationUtils.getElementIntValue(elementPath, 20000.0, true);
			if(temp != -1)
				etlJbSettings.setProcessingQueueLength(temp);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getProcessAdvancedPatternsName();
			// Advanced pattern processing is off unless the element says otherwise.
			boolean processAdvPat = ConfigurationUtils.getElementBooleanValue(elementPath, false, true);
			config.setProcessAdvancedPatterns(processAdvPat);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getCompletionScriptElementName();
			config.setCompletionNotificationScript(ConfigurationUtils.getElementStringValue(elementPath, true));
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getMaxFetchProcessPatStateBlobsPropertyName();
			temp = (int) ConfigurationUtils.getElementIntValue(elementPath, etlJbSettings.getMaxPatternStateBlobToProcess(), true);
			if(temp != -1)
				etlJbSettings.setMaxPatternStateBlobToProcess(temp);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getAudIDSepElementName();
			String audienceIDSep = ConfigurationUtils.getElementStringValue(elementPath, true);
			// The separator is replaced only when the lookup returns a value, so the
			// Configuration's own default survives a missing element.
			if(audienceIDSep != null)
				config.setAudIdSep(audienceIDSep);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getMaxPatStateToUpdatePropertyName();
			temp = (int) ConfigurationUtils.getElementIntValue(elementPath, etlJbSettings.getMaxPatternStatesToUpdate(), true);
			if(temp != -1)
				etlJbSettings.setMaxPatternStatesToUpdate(temp);
		}
		else
			throw new InvalidConfigException("Pattern state ETL Configuration is not set or invalid.");
	}
	
	/**
	 * Reads the report settings from a sub-element below the named configuration. Each lookup
	 * falls back to the current ReportConfiguration value, so absent elements keep its defaults.
	 * Unlike the job settings, -1 is not filtered: a retry count of -1 is stored as is.
	 */
	private void readReportConfig(String configName) throws InvalidConfigException
	{
		if(configName != null && !configName.isEmpty())
		{
			String elementPathofSpecificConfig = ConfigurationConstants.getPatternStateETLConfigElementPath() + "|" + configName + "|"
					+ ConfigurationConstants.getReportConfigName() + "|";
			String elementPath = elementPathofSpecificConfig + ConfigurationConstants.getReportEnablePropertyName();			
			boolean isEnabled = ConfigurationUtils.getElementBooleanValue(elementPath, config.getReportConfig().isEnabled(), true);
			config.getReportConfig().setEnabled(isEnabled);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getReportRetryIfAggRunPropertyName();
			// The number of times to retry when the aggregation is running; it falls back to the
			// current count (3 by default).
			int numberOfRetires = (int) ConfigurationUtils.getElementIntValue(elementPath, config.getReportConfig().getNumberOfRetries(), true);
			config.getReportConfig().setNumberOfRetries(numberOfRetires);
			
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getReportSleepRetryPropertyName();
			int sleepDurationMinutes = (int) ConfigurationUtils.getElementIntValue(elementPath, 
				config.getReportConfig().getSleepRetryDurationInMinutes(), true);
			config.getReportConfig().setSleepRetryDurationInMinutes(sleepDurationMinutes);

			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getReportAggRunCheckSqlPropertyName();
			String aggRunCheckSql = ConfigurationUtils.getElementStringValue(elementPath, true);
			config.getReportConfig().setAggRunCheckSql(aggRunCheckSql);
			
			// The same local flag is reused here for the aggregation-running check; its earlier
			// value was already stored by setEnabled.
			elementPath = elementPathofSpecificConfig + ConfigurationConstants.getAggregationRunCheckPropertyName();	
			isEnabled = ConfigurationUtils.getElementBooleanValue(elementPath, config.getReportConfig().getCheckIfAggrIsRunning(), true);
			config.getReportConfig().setCheckIfAggrIsRunning(isEnabled);
		}
		else
			throw new InvalidConfigException("Pattern state ETL Configuration is not set or invalid.");
	}
	
	/**
	 * Walks every category under the interact profile path and maps each audience level name to
	 * the pattern-state table named in that category. An empty category list adds no mappings.
	 */
	private void readAudienceLevels(String affUser)
	{
		String interProfileAudPath = ConfigurationConstants.getInteractProfileCategoryPath();
		List<String> categories = CategoryConfigurationUtils.getCategories(interProfileAudPath, true);
		Iterator<String> catIt = categories.iterator();
		while(catIt.hasNext())
		{
			String audLevelName = catIt.next();
			String patStateTableName = ConfigurationUtils.getElementStringValue(interProfileAudPath + "|" + 
					audLevelName + "|" + ConfigurationConstants.getInteractPatStateElementName(), true);
			config.addAudLevelToStateTableMapping(audLevelName, patStateTableName);
		}
		
	}
	
	/**
	 * Returns the user's DbAccess for dataSource or throws. Both a null result and a
	 * DbAccessException show an error message first and then become InvalidConfigException, and in
	 * the exception case the original error is kept as the cause.
	 */
	private DbAccess getDataSourceAuthInfo(String affUser, String dataSource) throws InvalidConfigException 
	 {
		DbAccess dbaccess = null;
        try
        {
            DbAccessManager dbAccessManager = DbAccessManager.getInstance();            
            dbaccess = dbAccessManager.getDbAccess(affUser, dataSource);
            if(dbaccess == null)
            {
            	GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.userdoesnothaveaccesstodb", dataSource));
	            throw new InvalidConfigException("User does not have access to DB : " + dataSource);
            }
            else
            	return dbaccess;
        }
        catch(DbAccessException dbex)
        {
        	GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.exceptionwhileaccessingdatasource", dataSource));
            throw new InvalidConfigException("Exception while accessing datasource : " + dataSource, dbex);
        }
    }
}
