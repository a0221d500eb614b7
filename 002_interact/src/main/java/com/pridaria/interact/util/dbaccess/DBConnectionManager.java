package com.pridaria.interact.util.dbaccess;

import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.logging.InteractLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;

/**
 * Provide database connection
 *
 */
@SuppressWarnings("restriction")
public class DBConnectionManager {

    private static InteractLogger _logger = InteractLogger.getLogger(DBConnectionManager.class);

    private javax.sql.DataSource ds;

    private String jndiName, dbUrl;

	private final DatabaseType dbType;
	private final String schema;
	
	private String jmxMetricsProperty;

	/**
     * Provide database connection
     * @param config Connection configuration
     */
   public DBConnectionManager(DBConnectionConfiguration config) throws InteractDataAccessException {
        // Schema and type are copied after the data source is created, so a failed lookup or
        // driver load throws before they are read.
        this.ds = config.isUseDataSource() ? initializeJNDI(config) : initializeDataSource(config);
		this.schema = config.getSchema();
		// An unknown or missing type name yields null here rather than an error, so callers of
		// getDBType must allow null.
		this.dbType = DatabaseType.getDatabaseType(config.getDBType());
    }

   /**
    * Provide shared access to the type of DBMS we're using.
    * @return The database type, or null if it is not known
    */
   public DatabaseType getDBType() {
	   return this.dbType;
   }
   
   /**
    * Provide shared access to the schema name.
     * @return The schema name
    */
   public String getSchemaName() {
	   return this.schema;
   }
   
    /**
     * Initialize data source for JDBC connections
     * 
     * @param config Connection configuration
     * @return JDBC Data Source
     * 
     * @throws InteractDataAccessException If something gone wrong
     */
	private DataSource initializeDataSource(DBConnectionConfiguration config)
			throws InteractDataAccessException {
        // Set the JDBC driver class
		String driver = config.getJdbcDriverClassname();
        try {
            // Loading the class lets the driver register itself; any failure, including a null or
            // misspelled name, is wrapped as InteractDataAccessException.
            Class.forName(driver).newInstance();
        } catch(Exception ex) {
            throw new InteractDataAccessException("Error instanciating the JDBC driver class " + driver, ex);
        }

        // Set other parameters that specify how to connect to the database
        // using the JDBC driver
        this.dbUrl = config.getJdbcConnectionString();
        String username = config.getJdbcLogin();
        String password = config.getJdbcPassword();
        BasicDataSource jdbcDS = new org.apache.commons.dbcp.BasicDataSource();
        jdbcDS.setMaxActive(config.getMaxConnection());
        // With maxConnection 10 this gives 5 idle and 5 initial connections; with 0 or 1 it still
        // gives 1, even though maxActive is then 0 or 1.
        int initialSize = Math.max(config.getMaxConnection()/2, 1);
        jdbcDS.setMaxIdle(initialSize);			// 1/2 of connections on idle
        jdbcDS.setInitialSize(initialSize);		// 1/2 of connections open when starting
        jdbcDS.setDriverClassName(driver);
        // A caller blocked on a full pool gets an SQLException after 100 ms, which getConnection
        // turns into InteractDataAccessException.
        jdbcDS.setMaxWait(100); // when the pool is fully used, wait at most 100 ms for a connection
        jdbcDS.setTimeBetweenEvictionRunsMillis(50000);	// check for idle connections every 50 secs 
        jdbcDS.setUrl(dbUrl);
        jdbcDS.setUsername(username);
        jdbcDS.setPassword(password);

        // This key names the counter for connection fetch times; it includes the login and URL so
        // separate pools are counted apart.
        this.jmxMetricsProperty = "getConn-" + username + "@" + dbUrl;
        
        return jdbcDS;
	}

    /**
     * Initialize JNDI-based data source
     * 
     * @param config Connection configuration
     * @return JNDI-based data source
     * 
     * @throws InteractDataAccessException If something gone wrong
     */
	private DataSource initializeJNDI(DBConnectionConfiguration config)
			throws InteractDataAccessException {
		DataSource jndiDS = null;
        this.jndiName = config.getDsJndiName();

		// building initial properties
		Properties props = new Properties();
		String providerUrl = config.getDsProviderUrl();
		// Empty or null values are left out so InitialContext falls back to its environment
		// defaults, such as jndi.properties or container settings.
		if (!StringUtils.isEmpty(providerUrl))
			props.put(Context.PROVIDER_URL, providerUrl);
		String initialContextFactory = config.getDsInitialContextFactory();
		if (!StringUtils.isEmpty(initialContextFactory))
			props.put(Context.INITIAL_CONTEXT_FACTORY,
					initialContextFactory);

		// set up data source
		try {
			InitialContext initialContext = new InitialContext(props);
			jndiDS = (DataSource) initialContext.lookup(this.jndiName);
		} catch (NamingException e) {
			throw new InteractDataAccessException("Error getting data source from JNDI "
					+ this.jndiName, e);
		}

		// A lookup that returns null without throwing is reported the same way as a naming
		// failure, so ds is never null after construction.
		if (jndiDS == null) {
			throw new InteractDataAccessException("Error getting data source from JNDI "
					+ this.jndiName, null);
		}

        // For JNDI the metric key holds only the JNDI name, since login and URL are not known
        // here.
        this.jmxMetricsProperty = "getConn-" + this.jndiName;

		return jndiDS;
	}

	private final String format = "It took %dmsec to get a connection. Now there are %d active connections and %d idle connections";
	
   /**
     * Get the connection to the database
     * 
     * @return The connection to the database
     * 
     * @throws InteractDataAccessException If something gone wrong
     */
    public Connection getConnection() throws InteractDataAccessException {
        Connection conn = null; 
        try {
        	long startTS = System.currentTimeMillis();

        	// Timing spans only the fetch from the pool or data source; setAutoCommit and trace
        	// logging are outside the logged time.
        	conn = this.ds.getConnection();
        	APIDetailStatsBean.getInstance().logCounterAndExecTime(this.jmxMetricsProperty, 
        			System.currentTimeMillis() - startTS);
            // Every connection handed out has auto-commit off, so callers must commit or roll back
            // themselves before closing it.
            conn.setAutoCommit(false);

            // Pool counts exist only for the DBCP pool; a JNDI data source gives nothing to report
            // here.
            if (ds instanceof org.apache.commons.dbcp.BasicDataSource && _logger.isTraceEnabled()) {
	        	int numActiveConn = ((org.apache.commons.dbcp.BasicDataSource)this.ds).getNumActive();
	        	int numIdleConn = ((org.apache.commons.dbcp.BasicDataSource)this.ds).getNumIdle();

	        	_logger.trace(String.format(format, System.currentTimeMillis() - startTS, numActiveConn, numIdleConn));
            }
        } catch (SQLException e) {
            // jndiName is null only in JDBC mode, so the message names the JDBC URL there and the
            // JNDI name otherwise.
            throw new InteractDataAccessException("Error getting a connection from the data source " + (this.jndiName == null?this.dbUrl:this.jndiName), e);
        }

    	return conn;
    }

    public void shutdown() throws Exception {
    	_logger.info("QueryManager is being shut down");
        
        // Only a pool this class built is closed; a JNDI data source is left to its container.
        // After shutdown, getConnection fails with a NullPointerException because ds is null.
        if (this.ds instanceof org.apache.commons.dbcp.BasicDataSource)
        	((org.apache.commons.dbcp.BasicDataSource)this.ds).close();
        this.ds = null;
    }
}
