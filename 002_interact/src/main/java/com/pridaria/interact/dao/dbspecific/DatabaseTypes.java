package com.pridaria.interact.dao.dbspecific;

/**
 * Extends the DatabaseTypes class of the core library with a helper that
 * turns a supported database type into its display name.
 */
public class DatabaseTypes extends com.unica.campaign.core.dao.dbspecific.DatabaseTypes {
    /**
     * Returns the name of a supported database type.
     *
     * @param supportedDBType the object denoting one of the supported DB types
     * @return the name of the DB type, or an empty string for an unknown type
     */
    public static String getDBTypeAsString(SUPPORTED_DB_TYPES supportedDBType) {
        // A null argument throws NullPointerException here before any case is tested. The returned
        // names keep mixed case, so callers comparing them must match that case exactly.
        switch(supportedDBType) {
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
}
