package com.pridaria.interact.util.dbaccess;

/**
 * Contain all necessary information to initialize the  database connection configuration. Build can be built using 2 * static methods to configure connection using JNDI or JDBC connection settings
 *
 */
public class DBConnectionConfiguration {
    // define static initialization method
    private DBConnectionConfiguration() {
    }

    /**
     * Decides which factory populated this object; only the fields of that mode are set, the
     * others stay null or zero.
     */
    private boolean useDataSource;
    /**
     * Only the JDBC factory sets this; a JNDI configuration keeps 0, so it is meaningful only when
     * useDataSource is false.
     */
    private int maxConnection;

    // properties required to connect to DB using JNDI
    private String dsProviderUrl;
    private String dsInitialContextFactory;
    private String dsJndiName;

    // properties to connect to DB using JDBC
    private String jdbcConnectionString;
    private String jdbcDriverClassname;
    private String jdbcLogin;
    private String jdbcPassword;

    /**
     * Neither factory sets schema or dbType; both stay null unless setSchemaName and setDBType are
     * called before the configuration is handed to DBConnectionManager, which reads them once in
     * its constructor.
     */
    private String schema;
    private String dbType;

    /**
     * Create new connection configuration using parameters to access DB connection via JNDI
     *
     * @return new connection configuration
     */
    public static DBConnectionConfiguration createConfigurationWithJNDI(String dsJndiName, String dsProviderUrl, String dsInitialContextFactory) {
        // The private constructor forces callers through this factory or the JDBC one, so the mode
        // flag always matches the fields filled in.
        DBConnectionConfiguration config = new DBConnectionConfiguration();
        config.useDataSource = true;
        config.dsProviderUrl = dsProviderUrl;
        config.dsInitialContextFactory = dsInitialContextFactory;
        config.dsJndiName = dsJndiName;

        return config;
    }

    /**
     * Create new connection configuration using parameters to access DB connection via JDBC
     *
     * @return new connection configuration
     */
    public static DBConnectionConfiguration createConfigurationWithJDBC(String jdbcDriverClassname, String jdbcConnectionString, String jdbcLogin, String jdbcPassword, int maxConnection) {
        // maxConnection becomes the pool's maximum active size, and half of it (at least 1)
        // becomes the idle and initial size.
        DBConnectionConfiguration config = new DBConnectionConfiguration();
        config.useDataSource = false;

        config.maxConnection = maxConnection;
        config.jdbcConnectionString = jdbcConnectionString;
        config.jdbcDriverClassname = jdbcDriverClassname;
        config.jdbcLogin = jdbcLogin;
        config.jdbcPassword = jdbcPassword;

        return config;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public boolean isUseDataSource() {
        return useDataSource;
    }

    public String getDsProviderUrl() {
        return dsProviderUrl;
    }

    public String getDsInitialContextFactory() {
        return dsInitialContextFactory;
    }

    public String getDsJndiName() {
        return dsJndiName;
    }

    public String getJdbcConnectionString() {
        return jdbcConnectionString;
    }

    public String getJdbcDriverClassname() {
        return jdbcDriverClassname;
    }

    public String getJdbcLogin() {
        return jdbcLogin;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public String getSchema() {
        return schema;
    }

    public String getDBType() {
        return dbType;
    }

    /**
     * Must be called before building a DBConnectionManager; later changes are not seen by an
     * existing manager.
     */
    public void setDBType(String dbType) {
        this.dbType = dbType;
    }

    public void setSchemaName(String schema) {
        this.schema = schema;
    }
}
