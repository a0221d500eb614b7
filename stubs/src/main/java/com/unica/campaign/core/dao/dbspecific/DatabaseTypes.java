// Stand-in for the platform's list of supported database types.
package com.unica.campaign.core.dao.dbspecific;

import java.util.Locale;

public class DatabaseTypes {

	public enum SUPPORTED_DB_TYPES {
		ORACLE, DB2, SQLSERVER, INFORMIX, MYSQL, MYSQL5
	}

	/** The type named by a data source's "type" setting, ignoring case; null if unknown. */
	public static SUPPORTED_DB_TYPES getDBTypeAsEnum(String dbType) {
		if (dbType == null) {
			return null;
		}
		try {
			return SUPPORTED_DB_TYPES.valueOf(dbType.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
