/*
 * Builds the SQL text the ETL uses from fixed strings and the table-name constants. One query
 * picks the latest deployment BLOB per interaction channel, one reads all pattern-state BLOBs,
 * three parameterised inserts fill the ETL tables, and two helpers put a drop or delete verb in
 * front of a table name.
 */
package com.pridaria.interact.evpatetl.dao.config;

public final class EvPatETLQueryConfig {
	
	/**
	 * For each ICID, only the row with the highest RTDeploymentID among rows with RTDepStatusID =
	 * 3 is returned, so each channel appears once, oldest UpdateDate first.
	 */
	public static final String sqlToQueryDeploymentBlob =
		"select RTDeploymentID, ICID, DeploymentData, DeploymentVersion, Version " +
		"from " + EvPatETLTableNames.ICDEPLOYMENT_TABLE + " where RTDeploymentID in " +
		"	(select max(RTDeploymentID) from " + EvPatETLTableNames.ICDEPLOYMENT_TABLE + 
		"	where RTDepStatusID = 3 " +
		"	group by ICID) order by UpdateDate asc";
	
	public static final String sqlToQueryEventPatternStateBlob = 
		"select CustomerID, State from " + EvPatETLTableNames.EVENTPATTERNSTATE_TABLE;
	
	private static final String sqlToDropTables = "Drop Table ";
	private static final String sqlToTruncateTables = "delete from ";

	
	/* insert into UACI_ETLPatternState */
	public static final String sqlToInsertEvPatstate = 
		"INSERT INTO UACI_ETLPatternState " +
		"(PatternStateInstanceId, AudienceId, PatternId, State, TotalCountScore, ExpectedCountScore) " +
		"VALUES (?, ?, ?, ?, ?, ?)";

	
	/* insert into UACI_ETLPatternStateItem */
	public static final String sqlToInsertEvPatstateItem = 
		"INSERT INTO UACI_ETLPatternStateItem " +
		"(PatternStateInstanceId, EventId, EventCount, EventWeight) " +
		"VALUES (?, ?, ?, ?)";

	
	/* insert into UACI_ETLPatternEventInfo */
	public static final String sqlToInsertEvPatInfo = 
		"INSERT INTO UACI_ETLPatternEventInfo " +
		"(PatternEventId, Name, CategoryId, CategoryName, ICId, ICName, SourceDB, Type) VALUES (?, ?, ?, " +
		"?, ?, ?, ?, ?)";

	
	public static String getInsertevpatstateSql() {
		return sqlToInsertEvPatstate;
	}

		
	public static String getInsertEvpatStateItemSql() {
		return sqlToInsertEvPatstateItem;
	}
	

	public static String getInsertEvpatInfoSql() {
		return sqlToInsertEvPatInfo;
	}

	
	public static String getAllDepBlobSql() {
		return sqlToQueryDeploymentBlob;
	}
	
	
	public static String getAllEvPatStateBlobSql() {
		return sqlToQueryEventPatternStateBlob;
	}


	/**
	 * The name is appended unchanged, with no quoting: "UACI_ETLPatternState" gives "Drop Table
	 * UACI_ETLPatternState".
	 */
	public static String getDropTableSql(final String table_name) {
		StringBuilder sqlToDropTable = new StringBuilder(sqlToDropTables);
		sqlToDropTable.append(table_name);
		return sqlToDropTable.toString();
	}
	

	/**
	 * Builds a delete with no where clause rather than a TRUNCATE, e.g. "delete from
	 * UACI_ETLPatternStateItem", so every row is removed but the table stays.
	 */
	public static String getTruncateTableSql(final String table_name) {
		StringBuilder sqlToDropTable = new StringBuilder(sqlToTruncateTables);
        sqlToDropTable.append(table_name);
        return sqlToDropTable.toString();
    }
}
