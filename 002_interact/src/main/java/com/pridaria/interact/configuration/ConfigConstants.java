/*
 * Holds string constants naming configuration paths, where the vertical bar separates nested
 * levels, plus the recognized database type names.
 */
package com.pridaria.interact.configuration;

public class ConfigConstants {
	// bean roots
	public static final String INTERACT_APP_NAME = "interact";
	/**
	 * Root path of the configuration tree; the keys below use the same vertical-bar separator to
	 * name nodes beneath it.
	 */
	public static final String CONFIG_ROOT = "Affinium|Interact";
	public static final String RUNTIME_KEY = "general";
	public static final String PROFILE_KEY = "profile";
	/**
	 * Same path as OFFERS_BY_RAW_SQL_KEY further down.
	 */
	public static final String PROFILE_FOR_AUDIENCE_KEY = "profile|Audience Levels";
	public static final String FLOWCHART_KEY = "flowchart";
	public static final String OFFERSERVING_KEY = "offerserving";
	public static final String SERVICES_KEY = "services";
	public static final String BUILTIN_LEARNING_KEY = "offerserving|Built-in Learning Config";
	public static final String EXT_LEARNING_KEY = "offerserving|External Learning Config";
	public static final String EXT_LEARNING_PARM_KEY = "offerserving|External Learning Config|Parameter Data";
	public static final String CONSTRAINTS_KEY = "offerserving|Constraints";
	public static final String SESSIONMANAGEMENT_KEY = "sessionManagement";

	// note monitoring is a top-level
	public static final String MONITORING_KEY = "monitoring";
	public static final String SIMULATOR_KEY = "simulator";

	// for flowchart group
	public static final String EXTERNAL_CALLOUT_KEY = "flowchart|External Callouts";
	/**
	 * Starts with the separator, so it is a suffix to append to another key rather than a complete
	 * path.
	 */
	public static final String EXTERNAL_CALLOUT_PARAMETER_KEY = "|Parameter Data";

	//data source keys
	public static final String PROD_USER_DATA_SOURCE_KEY = "general|prodUserDataSource";
	/**
	 * Like the line above, each data source key sits under "general", the same value as
	 * RUNTIME_KEY.
	 */
	public static final String TEST_RUN_DATA_SOURCE_KEY = "general|testRunDataSource";
	public static final String SYSTEM_TABLES_DATA_SOURCE_KEY = "general|systemTablesDataSource";
	public static final String LEARNING_TABLES_DATA_SOURCE_KEY = "general|learningTablesDataSource";
	public static final String CONTACT_RESPONSE_HISTORY_TABLES_DATA_SOURCE_KEY = "general|contactAndResponseHistoryDataSource";

	public static final String OFFERS_BY_RAW_SQL_KEY = "profile|Audience Levels";
	public static final String PROFILE_DATA_SERVICE_KEY = "Profile Data Services";

	// database types
	public static final String DB_TYPE_SQLSVR = "SQLServer";
	/**
	 * Casing differs between these values, with ORACLE fully upper case.
	 */
	public static final String DB_TYPE_DB2 = "DB2";
	public static final String DB_TYPE_ORACLE = "ORACLE";

}
