package com.pridaria.interact.patternetl.util;

import com.unica.campaign.core.dao.dbspecific.DatabaseTypes;

/**
 * A simple class for holding the DB Connection information
 *
 */
public class ConnectionData {

    /**
     * Equivalent of data-source name in which the context of this connection data is used
     */
    private String name;

    /**
     * Driver class given in JDBC configuration
     */
    private String jdbcDriverClassName;

    /**
     * DB URI
     */
    private String jdbcURI;

    /**
     * DB User
     */
    private String userName;

    /**
     * DB password
     */
    private String password;

    /**
     * Not set by the constructor; it stays null until setDbType is called.
     */
    private DatabaseTypes.SUPPORTED_DB_TYPES dbType;

    /**
     * Total time duration in seconds to retry in case of DB connection failure. 0 to retry forever, -1 for no retry.
     */
    private int connectionRetryPeriod;

    /**
     * Wait time in seconds before retry in case of DB connection failure.
     */
    private int connectionRetryDelay;

    public ConnectionData(
                          String name,
                          String jdbcDriverClassName,
                          String jdbcURI,
                          String userName,
                          String password,
                          int connectionRetryPeriod,
                          int connectionRetryDelay)
    {
        this.name = name;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.jdbcURI = jdbcURI;
        this.userName = userName;
        this.password = password;
        this.connectionRetryPeriod = connectionRetryPeriod;
        this.connectionRetryDelay = connectionRetryDelay;
    }

    public String getName() {
        return name;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getJdbcURI() {
        return jdbcURI;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Replaces both credentials together; ConnectionManager copies them into its pool
     * configuration only at construction.
     */
    public void updateUserNamePasswd(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public DatabaseTypes.SUPPORTED_DB_TYPES getDbType() {
        return dbType;
    }

    public void setDbType(DatabaseTypes.SUPPORTED_DB_TYPES dbType) {
        this.dbType = dbType;
    }

    public int getConnectionRetryPeriod() {
        return connectionRetryPeriod;
    }

    public int getConnectionRetryDelay() {
        return connectionRetryDelay;
    }

    @Override
    public String toString() {
        // The password is left out of this text, so it can be logged.
        return "ConnectionData: {" +
                ", driver: " + jdbcDriverClassName +
                ", uri: " + jdbcURI +
                ", user: " + userName +
                ", dbType: " + dbType +
                ", connectionRetryPeriod: " + connectionRetryPeriod +
                ", connectionRetryDelay: " + connectionRetryDelay +
                '}';
    }
}
