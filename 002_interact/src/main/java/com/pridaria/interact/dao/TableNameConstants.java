/*
 * Builds runtime table names by replacing the shared prefix of each fixed name with a prefix that
 * may be schema-qualified. Each getter calls getSchemaName, which reads the system-tables data
 * source from the ConfigurationManager singleton on every call, so nothing is cached.
 */
package com.pridaria.interact.dao;

import com.pridaria.interact.configuration.ConfigurationManager;

/**
 * TableNameConstants class is a utility class which is used to hold the table name constants.
 * 
 * 
 */
public class TableNameConstants {

	private static final String ELIGIBILITY_STAT_TABLE = "UACI_EligStat";
	private static final String DEFAULTED_STAT_TABLE = "UACI_DefaultedStat";
	private static final String EVENT_ACTIVITY_TABLE = "UACI_EventActivity";
	private static final String IDS_BY_TYPE_TABLE = "UACI_IDsByType";
	private static final String CHRH_AUD_MAP_TABLE = "UACI_CHRHAudMap";

	/**
	 * Passed to String.replaceAll, so it is read as a regular expression and every match in the
	 * name is replaced.
	 */
	private static final String REGEX = "UACI_";
	private static final String REPLACE = "UACI_";

	public static String getEligStatTableName() {
		// With schema " app " this returns "app.UACI_EligStat"; with a null or blank schema the
		// name is unchanged.
		return ELIGIBILITY_STAT_TABLE.replaceAll(REGEX, getSchemaName());
	}

	public static String getDefaultStatTableName() {
		return DEFAULTED_STAT_TABLE.replaceAll(REGEX, getSchemaName());
	}

	public static String getEventActTableName() {
		return EVENT_ACTIVITY_TABLE.replaceAll(REGEX, getSchemaName());
	}
	
	public static String getIdsByTypeTableName() {
		return IDS_BY_TYPE_TABLE.replaceAll(REGEX, getSchemaName());
	}
	
	public static String getAudMapTableName() {
		return CHRH_AUD_MAP_TABLE.replaceAll(REGEX, getSchemaName());
	}

	public static String getSchemaName() {
		ConfigurationManager cMgr = ConfigurationManager.getInstance();
		// Requires the runtime bean and its system-tables data source to be configured before any
		// table name is requested.
		com.pridaria.interact.configuration.bean.DataSourceConfig ds = cMgr.getRuntimeBean().getSystemTablesDataSource();
		String name = ds.getSchema();

		// qualify the table prefix with the schema when one is configured
		if (name != null && name.trim().length() >= 1)
			name = name.trim() + "." + REPLACE;
		else
			name = REPLACE;

		// The result always ends in the bare prefix, so replacing the prefix keeps the rest of the
		// table name intact.
		return name;
	}

}
