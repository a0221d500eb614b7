/*
 * Supplies the property-file key names that the engine configuration class looks up, as private
 * constants exposed through static getters. Fixed keys are returned as they are, while data source
 * keys are built by joining a prefix, an optional numeric index and a field suffix. The class is
 * final and package-private, so only code in this package can call it.
 */
package com.pridaria.interact.evpatetl.app.conf;

/**
 * This class holds constants for Report ETL engine's configurable attributes  
 */
final class EvPatETLEngineConfConstants {

	/**
	 * Holds the count n of runtime data sources; the configuration reader then reads indexes 1
	 * through n and rejects a missing, unparsable or non-positive count.
	 */
	private static final String NUMBEROF_RUNTIME_DS = "NumberOfRuntimeDS";
	
	/**
	 * The runtime prefix is followed directly by the index with no separator, so index 3 with the
	 * password suffix gives runtime.ds3.password.
	 */
	private static final String RUNTIME_DS_PREFIX = "runtime.ds";
	private static final String TARGET_DS_PREFIX = "target.ds";
	
	/**
	 * Each suffix begins with a dot, so it can be appended straight after a prefix or an index.
	 */
	private static final String DS_DRIVER = ".driver";
	private static final String DS_SERVERURL = ".serverurl";
	private static final String DS_USERNAME = ".user";
	private static final String DS_PASSWORD = ".password";
	private static final String DS_SERVERGROUP_NAME = ".name";
	/**
	 * Joined only to the target prefix here; the value under that key must resolve to SQL Server,
	 * Oracle or DB2, or the reader throws.
	 */
	private static final String DS_DATABASE_TYPE = ".databaseType";

	/**
	 * Keys for scheduling and throughput settings; integer values that are absent or unparsable
	 * come back from the reader as -1, which it treats as not set.
	 */
	private static final String RUN_ONCE_A_DAY = "runOnceADay";
	private static final String PREF_START_TIME = "preferredStartTime";
	private static final String PREF_END_TIME = "preferredEndTime";
	private static final String MAX_INSERT_BATCH_Size = "maxJDBCInsertBatchSize";
	private static final String MAX_JDBC_FETCH_BATCH_SIZE = "maxJDBCFetchBatchSize";
	private static final String MAX_JDBC_FETCH_CHUNK_SIZE = "maxJDBCFetchChunkSize";
	private static final String FETCH_SIZE = "fetchSize";
	private static final String COMM_PORT = "communicationPort";
	private static final String PROCESS_SLEEP_INTVERAL_MIN = "processSleepIntervalInMinutes";
	private static final String ETL_JOB_CONCURRENCY = "jobConcurrencyLevel";
	private static final String PRO_QUEUE_LENGTH = "queueLength";

	/**
	 * Keys for the external loader; the loader keys below are read only when useLoader is yes or
	 * true, ignoring case.
	 */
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

	public static String getRunOnceADayPropertyName() {
		return RUN_ONCE_A_DAY;
	}

	public static String getPrefStartTimePropertyName() {
		return PREF_START_TIME;
	}

	public static String getPrefEndTimePropertyName() {
		return PREF_END_TIME;
	}

	public static String getMaxInsertBatchSizePropertyName() {
		return MAX_INSERT_BATCH_Size;
	}

	public static String getMaxJDBCFetchBatchSizePropertyName() {
		return MAX_JDBC_FETCH_BATCH_SIZE;
	}

	public static String geMaxJDBCFetchChunkSizePropertyName() {
		return MAX_JDBC_FETCH_CHUNK_SIZE;
	}
	
	public static String getFetchSizePropertyName() {
		return FETCH_SIZE;
	}
	
	public static String getNumberOfRuntimeDSPropertyName() {
		return NUMBEROF_RUNTIME_DS;
	}

	/**
	 * Builds an indexed runtime key; index 1 with the driver suffix gives runtime.ds1.driver.
	 */
	public static String getRtDSDriverPropertyName(int index) {
		return RUNTIME_DS_PREFIX + index + DS_DRIVER;
	}

	public static String getRtDSServerurlPropertyName(int index) {
		return RUNTIME_DS_PREFIX + index + DS_SERVERURL;
	}

	public static String getRtDSUserPropertyName(int index) {
		return RUNTIME_DS_PREFIX + index + DS_USERNAME;
	}

	/**
	 * The value under this key is decrypted on read and replaced with an encrypted password when
	 * new credentials are entered at the console.
	 */
	public static String getRtDSPasswordPropertyName(int index) {
		return RUNTIME_DS_PREFIX + index + DS_PASSWORD;
	}

	/**
	 * The name under this key must be non-empty for every index up to the configured count.
	 */
	public static String getRtDSServergroupPropertyName(int index) {
		return RUNTIME_DS_PREFIX + index + DS_SERVERGROUP_NAME;
	}

	public static String getTargetDSDriverPropertyName() {
		return TARGET_DS_PREFIX + DS_DRIVER;
	}

	public static String getTargetDSServerurlPropertyName() {
		return TARGET_DS_PREFIX + DS_SERVERURL;
	}

	/**
	 * Returns target.ds.user; target keys carry no index because only one target is configured.
	 */
	public static String getTargetDSUserPropertyName() {
		return TARGET_DS_PREFIX + DS_USERNAME;
	}

	public static String getTargetDSPasswordPropertyName() {
		return TARGET_DS_PREFIX + DS_PASSWORD;
	}

	public static String getTargetDSServergroupPropertyName() {
		return TARGET_DS_PREFIX + DS_SERVERGROUP_NAME;
	}
	
	public static String getTargetDatabaseTypePropertyName() {
		return TARGET_DS_PREFIX + DS_DATABASE_TYPE;
	}

	public static String getCommunicationPortPropertyName() {
		return COMM_PORT;
	}

	public static String getProcessSleepIntervalInMinutesPropertyName() {
		return PROCESS_SLEEP_INTVERAL_MIN;
	}

	public static String getETLJobConcurrencyPropertyName() {
		return ETL_JOB_CONCURRENCY;
	}

	public static String getProcessingQueueLengthPropertyName() {
		return PRO_QUEUE_LENGTH;
	}

	public static String getUseLoaderPropertyName() {
		return USE_LOADER;
	}

	public static String getLoadCmdForAppendPropertyName() {
		return LOAD_CMD_FOR_APPEND;
	}

	public static String getLoadControlTempForAppendPropertyName() {
		return LOAD_CONTROL_TEMP_FOR_APPEND;
	}

	public static String getLoadDelimForAppendPropertyName() {
		return LOAD_DELIM_FOR_APPEND;
	}

	public static String getLoadDelimAtendForAppendPropertyName() {
		return LOAD_DELIM_ATEND_FOR_APPEND;
	}

	public static String getLoadUserLocaleDpPropertyName() {
		return LOAD_USER_LOCALE_DP;
	}

	public static String getLoadDbNamePropertyName() {
		return LOAD_DB_NAME;
	}

	public static String getLoadStagingDirPropertyName() {
		return LOAD_STAGING_DIR;
	}

	public static String getLoadDbTypePropertyName() {
		return LOAD_DB_TYPE;
	}

	public static String getLoadDbSchemaPropertyName() {
		return LOAD_DB_SCHEMA;
	}
}
