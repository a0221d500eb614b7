/*
 * Gathers the property keys and configuration paths used to read and write the pattern state ETL
 * settings, each kept in a private constant behind a static getter. Most getters return one
 * constant unchanged; the data source getters join a prefix to a suffix, so
 * getRtDSUserPropertyName returns "runtime.ds.user" and getTargetDSPasswordPropertyName returns
 * "target.ds.password". FileConfigurationWriter uses those user and password keys when it stores
 * credentials. The remaining names cover scheduling, batching, loader, pool, report and audience
 * level settings. Nothing here holds state, so the getters can be called in any order.
 */
package com.pridaria.interact.patternetl.app.conf;

public final class ConfigurationConstants 
{
	/**
	 * Both category paths separate their levels with '|', unlike the flat property keys below,
	 * which use '.'.
	 */
	private static final String PATTERN_STATE_ETL_CONFIG_ELEMENT_PATH = "Affinium|Interact|ETL|patternStateETL";
	private static final String INTERACT_PROFILE_CATEGORY_PATH = "Affinium|Interact|profile|Audience Levels";
	private static final String INTERACT_PATSTATETABLE_ELEMENT_NAME = "patternStateTable";
	private static final String NUMBEROF_RUNTIME_DS = "NumberOfRuntimeDS";
	/**
	 * The prefixes have no trailing dot and the DS_ suffixes below start with one, so joining them
	 * gives keys such as "runtime.ds.driver".
	 */
	private static final String RUNTIME_DS_PREFIX = "runtime.ds";
	/**
	 * The Elm names are returned as they are, with no suffix joined on, unlike the dotted prefixes
	 * above.
	 */
	private static final String RUNTIME_DS_PREFIX_ELM = "RuntimeDS";
	private static final String TARGET_DS_PREFIX = "target.ds";
	private static final String TARGET_DS_PREFIX_ELM = "TargetDS";
	/**
	 * Unlike the data source prefixes, this one ends with a dot, so appending a level name X gives
	 * "audlevel.evpatstate.X".
	 */
	private static final String AUDLEVEL_PATSTATE_TABLE_PREFIX = "audlevel.evpatstate.";
	/**
	 * The DSG_ names are bare keys with no prefix or leading dot and are returned unchanged; the
	 * DS_ names below are only suffixes and never stand alone.
	 */
	private static final String DSG_DSNAME = "dsname";
	private static final String DSG_DRIVER = "driver";
	private static final String DSG_SERVERURL = "serverurl";
	private static final String DSG_SCHEMA = "schema";
	private static final String DSG_DATABASE_TYPE = "type";
	private static final String DS_DRIVER = ".driver";
	private static final String DS_SERVERURL = ".serverurl";
	private static final String DS_USERNAME = ".user";
	private static final String DS_PASSWORD = ".password";
	private static final String DS_SERVERGROUP_NAME = ".name";
	/**
	 * Only the target side joins this suffix, giving "target.ds.databaseType"; no runtime getter
	 * uses it.
	 */
	private static final String DS_DATABASE_TYPE = ".databaseType";
	/**
	 * Both retry names are returned bare, with neither data source prefix, so no per-source form
	 * of these keys is built here.
	 */
	private static final String DS_CONRETRY_PERIOD = "connectionRetryPeriod";
	private static final String DS_CONRETRY_DELAY = "connectionRetryDelay";
	private static final String REQUIRE_AUTHENTICATION = "requireAuthentication";
	private static final String RUN_ONCE_A_DAY = "runOnceADay";
	private static final String PREF_START_TIME = "preferredStartTime";
	private static final String PREF_END_TIME = "preferredEndTime"; 	
	private static final String MAX_INSERT_BATCH_Size = "maxJDBCInsertBatchSize";
	private static final String MAX_JDBC_FETCH_BATCH_SIZE = "maxJDBCFetchBatchSize";
	private static final String MAX_JDBC_FETCH_CHUNK_SIZE = "maxJDBCFetchChunkSize";
	private static final String FETCH_SIZE = "fetchSize";
	private static final String COMM_PORT = "communicationPort";
	private static final String PROCESS_SLEEP_INTVERAL_MIN = "processSleepIntervalInMinutes";
	private static final String PRO_QUEUE_LENGTH = "queueLength";
	private static final String USE_LOADER = "useLoader";
	private static final String LOAD_CMD_FOR_APPEND = "loaderCommandForAppend"; 	
	private static final String LOAD_CONTROL_TEMP_FOR_APPEND = "loaderControlFileTemplateForAppend";
	private static final String LOAD_DELIM_FOR_APPEND = "loaderDelimiterForAppend";
	private static final String LOAD_DELIM_ATEND_FOR_APPEND = "loaderDelimiterAtEndForAppend";
	private static final String LOAD_USER_LOCALE_DP = "loaderUserLocaleDP";
	private static final String LOAD_DB_NAME = "loaderDatabaseName";
	private static final String LOAD_STAGING_DIR = "externalLoaderStagingDirectory";
	private static final String LOAD_DB_TYPE = "loaderDatabaseType";
	private static final String LOAD_DB_SCHEMA = "loaderDatabaseSchema";
	private static final String CON_POOL_SIZE = "connectionpoolSize";
	private static final String PROCESS_ADVANCED_PATTERNS = "processAdvancedPatterns";
	private static final String COMPLETION_NOTIFICATION_SCRIPT = "completionNotificationScript";
	private static final String FETCH_MAX_PATSTATE_BLOBS = "maxJDBCFetchProcessPatBlobBatchSize";
	private static final String AUD_ID_SEP = "audienceIdSep";
	private static final String UPDATE_MAX_PATSTATES = "maxJDBCUpdatePatternStates";
	/**
	 * The report names that follow are returned bare, with "Report" not joined to them, so any
	 * nesting under this name is left to the caller.
	 */
	private static final String REPORT_CONFIG_NAME = "Report";
	private static final String REPORT_ENABLE_NAME = "enable";
	private static final String REPORT_RETRYIFAGGRUN_NAME = "retryAttemptsIfAggregationRunning";
	private static final String REPORT_SLEEPRETRY_NAME = "sleepBeforeRetryDurationInMinutes";
	private static final String REPORT_AGGRUNCHECKSQL_NAME = "aggregationRunningCheckSql";
	private static final String REPORT_AGG_CHECK_NAME = "aggregationRunningCheck";

	public static String getPatternStateETLConfigElementPath()
	{
		return PATTERN_STATE_ETL_CONFIG_ELEMENT_PATH;
	}

	public static String getRequireAuthenticationPropertyName()
	{
		return REQUIRE_AUTHENTICATION;
	}
	public static String getRunOnceADayPropertyName()
	{
		return RUN_ONCE_A_DAY;
	}
	public static String getPrefStartTimePropertyName()
	{
		return PREF_START_TIME;
	}	
	public static String getPrefEndTimePropertyName()
	{
		return PREF_END_TIME;
	}

	public static String getMaxInsertBatchSizePropertyName()
	{
		return MAX_INSERT_BATCH_Size;
	}
	public static String getMaxJDBCFetchBatchSizePropertyName()
	{
		return MAX_JDBC_FETCH_BATCH_SIZE;
	}
	public static String geMaxJDBCFetchChunkSizePropertyName()
	{
		return MAX_JDBC_FETCH_CHUNK_SIZE;
	}
	public static String getFetchSizePropertyName()
	{
		return FETCH_SIZE;
	}
	public static String getNumberOfRuntimeDSPropertyName()
	{
		return NUMBEROF_RUNTIME_DS;
	}
	public static String getRuntimeDsPrefixElm()
	{
		return RUNTIME_DS_PREFIX_ELM;
	}
	public static String getTargetDsPrefixElm()
	{
		return TARGET_DS_PREFIX_ELM;
	}

	/**
	 * Returns "runtime.ds.driver"; the runtime getters below follow the same prefix plus suffix
	 * form for server URL, user, password and name.
	 */
	public static String getRtDSDriverPropertyName()
	{
		return RUNTIME_DS_PREFIX+DS_DRIVER;
	}

	public static String getRtDSServerurlPropertyName()
	{
		return RUNTIME_DS_PREFIX+DS_SERVERURL;
	}
	public static String getRtDSUserPropertyName()
	{
		return RUNTIME_DS_PREFIX+DS_USERNAME;
	}
	public static String getRtDSPasswordPropertyName()
	{
		return RUNTIME_DS_PREFIX+DS_PASSWORD;
	}
	/**
	 * Joins ".name", giving "runtime.ds.name"; the target form is "target.ds.name".
	 */
	public static String getRtDSServergroupPropertyName()
	{
		return RUNTIME_DS_PREFIX+DS_SERVERGROUP_NAME;
	}
	/**
	 * The target getters are interleaved with the DSG getters but use the same form, here
	 * "target.ds.driver".
	 */
	public static String getTargetDSDriverPropertyName()
	{
		return TARGET_DS_PREFIX+DS_DRIVER;
	}

	public static String getDsgDsnamePropertyName()
	{
		return DSG_DSNAME;
	}
	
	public static String getDSGDriverPropertyName()
	{
		return DSG_DRIVER;
	}

	public static String getTargetDSServerurlPropertyName()
	{
		return TARGET_DS_PREFIX+DS_SERVERURL;
	}
	public static String getDSGServerurlPropertyName()
	{
		return DSG_SERVERURL;
	}
	public static String getDSGSchemaPropertyName()
	{
		return DSG_SCHEMA;
	}

	public static String getTargetDSUserPropertyName()
	{
		return TARGET_DS_PREFIX+DS_USERNAME;
	}
	public static String getTargetDSPasswordPropertyName()
	{
		return TARGET_DS_PREFIX+DS_PASSWORD;
	}
	public static String getTargetDSServergroupPropertyName()
	{
		return TARGET_DS_PREFIX+DS_SERVERGROUP_NAME;
	}
	public static String getTargetDatabaseTypePropertyName()
	{
		return TARGET_DS_PREFIX+DS_DATABASE_TYPE;
	}
	/**
	 * Returns the bare key "type", while the target data source uses "target.ds.databaseType".
	 */
	public static String getDsgDatabaseType()
	{
		return DSG_DATABASE_TYPE;
	}

	public static String getCommunicationPortPropertyName()
	{
		return COMM_PORT;
	}
	public static String getProcessSleepIntervalInMinutesPropertyName()
	{
		return PROCESS_SLEEP_INTVERAL_MIN;
	}
	public static String getProcessingQueueLengthPropertyName()
	{
		return PRO_QUEUE_LENGTH;
	}
	public static String getMaxFetchProcessPatStateBlobsPropertyName()
	{
		return FETCH_MAX_PATSTATE_BLOBS;
	}
	public static String getMaxPatStateToUpdatePropertyName()
	{
		return UPDATE_MAX_PATSTATES;
	}

	public static String getUseLoaderPropertyName(){
		return USE_LOADER;
	}
	public static String getLoadCmdForAppendPropertyName()
	{
		return LOAD_CMD_FOR_APPEND;			
	}
	public static String getLoadControlTempForAppendPropertyName()
	{
		return LOAD_CONTROL_TEMP_FOR_APPEND;			
	}
	public static String getLoadDelimForAppendPropertyName()
	{
		return LOAD_DELIM_FOR_APPEND;			
	}
	public static String getLoadDelimAtendForAppendPropertyName()
	{
		return LOAD_DELIM_ATEND_FOR_APPEND;			
	}
	public static String getLoadUserLocaleDpPropertyName()
	{
		return LOAD_USER_LOCALE_DP;			
	}
	public static String getLoadDbNamePropertyName()
	{
		return LOAD_DB_NAME;			
	}
	public static String getLoadStagingDirPropertyName()
	{
		return LOAD_STAGING_DIR;			
	}
	public static String getLoadDbTypePropertyName()
	{
		return LOAD_DB_TYPE;			
	}
	public static String getLoadDbSchemaPropertyName()
	{
		return LOAD_DB_SCHEMA;			
	}
	/**
	 * Returns only the prefix; the full key needs the audience level appended after the trailing
	 * dot.
	 */
	public static String getAudlevelPatstateTablePrefix()
	{
		return AUDLEVEL_PATSTATE_TABLE_PREFIX;
	}
	public static String getInteractProfileCategoryPath()
	{
		return INTERACT_PROFILE_CATEGORY_PATH;
	}
	public static String getInteractPatStateElementName()
	{
		return INTERACT_PATSTATETABLE_ELEMENT_NAME;
	}
	/**
	 * Returns "connectionpoolSize" with a lower-case p; Properties keys are case sensitive, so
	 * lookups must match this spelling exactly.
	 */
	public static String getConPoolSizeElementName()
	{
		return CON_POOL_SIZE;
	}
	public static String getProcessAdvancedPatternsName()
	{
		return PROCESS_ADVANCED_PATTERNS;
	}
	public static String getDSConRetryPeriodElementName()
	{
		return DS_CONRETRY_PERIOD;
	}
	public static String getDSConRetryDelayElementName()
	{
		return DS_CONRETRY_DELAY;
	}
	public static String getCompletionScriptElementName()
	{
		return COMPLETION_NOTIFICATION_SCRIPT;
	}
	public static String getAudIDSepElementName()
	{
		return AUD_ID_SEP;
	}
	public static String getReportConfigName()
	{
		return REPORT_CONFIG_NAME;
	}
	
	public static String getReportEnablePropertyName()
	{
		return REPORT_ENABLE_NAME;
	}
	
	public static String getReportRetryIfAggRunPropertyName()
	{
		return REPORT_RETRYIFAGGRUN_NAME;
	}
	
	public static String getReportSleepRetryPropertyName()
	{
		return REPORT_SLEEPRETRY_NAME;
	}
	
	public static String getReportAggRunCheckSqlPropertyName()
	{
		return REPORT_AGGRUNCHECKSQL_NAME;
	}
	public static String getAggregationRunCheckPropertyName()
	{
		return REPORT_AGG_CHECK_NAME;
	}
}
