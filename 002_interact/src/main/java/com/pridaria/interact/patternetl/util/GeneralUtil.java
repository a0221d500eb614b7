package com.pridaria.interact.patternetl.util;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * GeneralPurpose utility to handle different operations
 * Utility methods to handle databases
 * 
 *
 */
public final class GeneralUtil {

	/**
	 * Returns the fully qualified table name with schema.
	 * 
	 * @param tableName
	 *            - table name
	 * @param configuration
	 *            - configuration which has RTDS schema to use
	 * @return fully qualified table name with schema.
	 */
	public static String getRTTableNameWithSchema(String tableName, IConfiguration configuration) {
		// A null or empty schema yields the bare table name; otherwise the result is
		// "schema.table", e.g. "RT" and "Foo" give "RT.Foo".
		String schemaName = configuration.getRTDSSchema();
		if (schemaName != null && !schemaName.isEmpty()) {
			schemaName = schemaName + ".";
		} else {
			schemaName = "";
		}
		return schemaName + tableName;
	}
	
	/**
	 * Returns the fully qualified table name with schema.
	 * 
	 * @param tableName
	 *            - table name
	 * @param configuration
	 *            - configuration which has Target schema to use
	 * @return fully qualified table name with schema.
	 */
	public static String getTargetTableNameWithSchema(String tableName, IConfiguration configuration) {
		// Same rule as the RTDS variant but reads the target schema, so callers must choose the
		// method matching the connection the SQL runs on.
		String schemaName = configuration.getTargetDSSchema();
		if (schemaName != null && !schemaName.isEmpty()) {
			schemaName = schemaName + ".";
		} else {
			schemaName = "";
		}
		return  schemaName + tableName;
	}

	/**
	 * Utility method to extract the blob data
	 * 
	 * @param rs
	 *            - ResultSet object
	 * @param columnName
	 *            - Column name
	 * @return - blob data
	 * @throws SQLException
	 */
	public static byte[] getBlobData(ResultSet rs, String columnName) throws SQLException {
		Blob blob = rs.getBlob(columnName);
		// JDBC blob positions start at 1, not 0. The length is cast to int, so only the first
		// Integer.MAX_VALUE bytes can be returned; a null column value is returned as null.
		if (blob == null) {
			return null;
		}
		return blob.getBytes(1, (int) blob.length());
	}

	/**
	 * Maps a supported database type to its name.
	 * 
	 * @return database type
	 */
	public static String getDBTypeAsString(DatabaseTypes.SUPPORTED_DB_TYPES dbType) {
		// The returned strings are the ones the limitQueryClause methods compare against,
		// case-insensitively; an unlisted type maps to "", which matches none of them.
		switch (dbType) {
		case ORACLE:
			return "ORACLE";
		case DB2:
			return "DB2";
		case SQLSERVER:
			return "SQLServer";
		case INFORMIX:
			return "Informix";
		case MYSQL:
			return "MySQL";
		case MYSQL5:
			return "MySQL5";
		default:
			return "";
		}
	}

	/**
	 * Utility method to print a message to the console if logtype is INFO or higher; messages of logtype ERROR or
	 * higher go to standard error, the rest to standard output
	 * 
	 * @param logType
	 *            logger type
	 * @param message
	 *            message to log
	 */
	public static void show(LogLevel logType, String message) {
		// Messages below INFO are dropped, ERROR and above go to standard error, and everything in
		// between goes to standard output.
		if (logType.intLevel() <= LogLevel.INFO.intLevel()) {
			if (logType.intLevel() <= LogLevel.ERROR.intLevel()) {
				System.err.println(message);
			} else {
				System.out.println(message);
			}
		}
	}

	/**
	 * Utility method to join the messages with spaces and print them as {@link #show(LogLevel, String)} does
	 * 
	 * @param type
	 *            - logger type
	 * @param messages
	 *            - variable set of messages to log
	 */
	public static void show(LogLevel type, Object[] messages) {
		// Builder stays null for an empty array, so nothing is printed rather than an empty line.
		// A null element throws on toString.
		StringBuilder builder = null;
		for (Object message : messages) {
			if (builder == null) {
				builder = new StringBuilder();
			} else {
				builder.append(" ");
			}
			builder.append(message.toString());
		}
		if (builder != null) {
			show(type, builder.toString());
		}
	}

	/**
	 * Each limit method returns a format pattern with a %d placeholder for the row count, or ""
	 * when the database type does not match, so callers can concatenate all four and format once.
	 */
	public static String limitQueryClauseSqlServer(String dbType) {
		if( dbType.equalsIgnoreCase("SQLServer")) {
			return "TOP %d ";
		}
		return "";
	}

	public static String limitQueryClauseDB2(String dbType) {
		if( dbType.equalsIgnoreCase("DB2")) {
			return "FETCH FIRST %d ROWS ONLY ";
		}
		return "";
	}

	public static String limitQueryClauseOracle(String dbType, String prefix) {
		if( dbType.equalsIgnoreCase("ORACLE")) {
			// The prefix lets the caller supply the joining keyword, such as WHERE or AND,
			// depending on whether the query already has a condition.
			return prefix + " rownum <= %d ";
		}
		return "";
	}

	public static String limitQueryClauseMySQL(String dbType) {
		if( dbType.equalsIgnoreCase("MySQL") || dbType.equalsIgnoreCase("MySQL5")) {
			// Both "MySQL" and "MySQL5" from getDBTypeAsString match, case-insensitively,
			// and get the limit clause.
			return "limit %d";
		}
		return "";
	}

}
