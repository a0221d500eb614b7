// Stand-in for the platform's database-specific SQL for locks and the database clock.
package com.unica.campaign.core.dao.dbspecific;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes.SUPPORTED_DB_TYPES;

/**
 * Table and column names are the callers' own identifiers; values are bound by the callers.
 * <p>
 * MySQL/MariaDB: a table lock is taken as "SELECT ... FOR UPDATE" on the lock table, held until the
 * caller's transaction ends (LOCK TABLES would commit and block every other table of the
 * session). InnoDB only excludes other sessions when the lock table holds at least one row.
 */
public class DBCommands {

	private static SUPPORTED_DB_TYPES type(String dbType) {
		SUPPORTED_DB_TYPES type = DatabaseTypes.getDBTypeAsEnum(dbType);
		if (type == null) {
			throw new IllegalArgumentException("Unsupported database type: " + dbType);
		}
		return type;
	}

	public static boolean isDBTypeSupported(String dbType) {
		return DatabaseTypes.getDBTypeAsEnum(dbType) != null;
	}

	/** A statement that locks the whole table until the current transaction ends. */
	public static String getLockQuery(String dbType, String tableName) {
		switch (type(dbType)) {
		case MYSQL:
		case MYSQL5:
			return "SELECT * FROM " + tableName + " FOR UPDATE";
		case SQLSERVER:
			return "SELECT COUNT(*) FROM " + tableName + " WITH (TABLOCKX, HOLDLOCK)";
		default:
			return "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE";
		}
	}

	/** A query whose single row and column is the database's current time. */
	public static String getCurrentTimeQuery(String dbType) {
		switch (type(dbType)) {
		case MYSQL:
		case MYSQL5:
		case SQLSERVER:
			return "SELECT CURRENT_TIMESTAMP";
		case ORACLE:
			return "SELECT SYSTIMESTAMP FROM DUAL";
		case DB2:
			return "SELECT CURRENT TIMESTAMP FROM SYSIBM.SYSDUMMY1";
		default:
			return "SELECT CURRENT FROM systables WHERE tabid = 1";
		}
	}

	/** A statement that bounds how long the session waits for a row lock; "" when the lock query carries it. */
	public static String getSetLockTimeOutQuery(String dbType, int lockTimeOutInMs) {
		int seconds = Math.max(1, (lockTimeOutInMs + 999) / 1000);
		switch (type(dbType)) {
		case MYSQL:
		case MYSQL5:
			return "SET SESSION innodb_lock_wait_timeout = " + seconds;
		case SQLSERVER:
			return "SET LOCK_TIMEOUT " + Math.max(0, lockTimeOutInMs);
		case DB2:
			return "SET CURRENT LOCK TIMEOUT " + seconds;
		case INFORMIX:
			return "SET LOCK MODE TO WAIT " + seconds;
		default:
			return "";
		}
	}

	/** A query that locks the row whose column equals the one bound parameter, returning it if it exists. */
	public static String getLockRowQuery(String dbType, String tableName, String columnName, int lockTimeOutInMs) {
		String select = "SELECT " + columnName + " FROM " + tableName;
		String where = " WHERE " + columnName + " = ?";
		switch (type(dbType)) {
		case SQLSERVER:
			return select + " WITH (UPDLOCK, ROWLOCK)" + where;
		case ORACLE:
			return select + where + " FOR UPDATE WAIT " + Math.max(1, (lockTimeOutInMs + 999) / 1000);
		default:
			return select + where + " FOR UPDATE";
		}
	}
}
