package com.pridaria.interact.samples.externalcallout;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class maintains a pool of JDBC connections to an RIM database.  This class
 * ensures that there is a reasonable number of database connections that can be
 * used for accessing customer profile data.
 */
public class ConnectionPool {
	/** Apache Commons' Object pool for JDBC Connection's. */
	private ObjectPool connPool;
	
	/**
	 * Factory class for generating JDBC connections.
	 */
	private class ConnectionFactory extends BasePoolableObjectFactory {
		/** Logger to be used for this class. */
		private Logger logger;
		/** JDBC URL to be used to get connections. */
		private String url;
		/**
		 * Connection options such as user and password, passed to every driver.connect call.
		 */
		private Properties props;
		/** JDBC driver to be used for creating connections. */
		private Driver driver;
		
		public ConnectionFactory(String className, String classPath, String url,
				                 Properties props) throws CalloutException {
			this.url = url;
			this.props = props;
			logger = LogManager.getLogger(getClass());
	        try {
	            // With a driver class name the driver is instantiated directly, bypassing
	            // DriverManager registration.
	            if (!JDBCProfileDataService.isBlank(className)) {
	            	ClassLoader loader = null;
	            	if (!JDBCProfileDataService.isBlank(classPath)) {
	            		if (logger.isDebugEnabled())
	            			logger.debug("Creating ClassLoader for <" + classPath + ">");
	            		// classPath must be a URL such as a file: URL of the driver JAR; a plain
	            		// filesystem path makes new URL throw, which is rethrown as
	            		// CalloutException.
	            		URL[] urls = new URL[] { new URL(classPath) };
	            		loader = new URLClassLoader(urls);
	            	} else {
	            		if (logger.isDebugEnabled())
	            			logger.debug("Using the inherited ClassLoader");
	            		loader = this.getClass().getClassLoader();
	            	}
	            	// Load the driver class by the given name
	            	Class<?> clazz = loader.loadClass(className);
	            	if (logger.isDebugEnabled())
	            		logger.debug("Creating a new instance of driver class: " + clazz.getName());
	            	driver = (Driver) clazz.newInstance();
	            }

	            // Fall back to the driver registered for the URL.
	            if (driver == null) {
	            	// Without a class name the driver registered for the URL is used; getDriver
	            	// throws SQLException when none accepts it.
	            	driver = DriverManager.getDriver(url);
	            }
	            
	            if (driver == null)
	            	throw new RuntimeException("Unable to get JDBC driver");
	            
		        if (logger.isDebugEnabled())
		        	logger.debug("Driver to be used for getting connections: "
					+ driver.getMajorVersion()
					+ "."
					+ driver.getMinorVersion()
					+ ", accept url <" + url + ">? "
					+ driver.acceptsURL(url));
	        } catch (Exception ex) {
	    		throw new CalloutException("Error initializing the JDBC driver: "
	    				                   + ex.getMessage(), ex);
	        }
		}
		
		@Override
		public void destroyObject(Object obj) throws Exception {
	         logger.info("Destroying a Connection");
	         if (obj != null) {
	              Connection conn = (Connection) obj;
	              // Rolling back before closing discards any uncommitted work left on a connection
	              // the pool evicts.
	              try {
	                  conn.rollback();
	              } finally {
	                  conn.close();
	              }
	         }
		}

		@Override
		public Object makeObject() throws Exception {
            logger.info("Creating a new Connection");
            Connection conn = null;
            try {
            	// A connect failure is logged and rethrown, so the pool reports it to callers
            	// as an exception.
            	conn = driver.connect(url, props);
            } catch (SQLException e) {
            	// Need to log the exception here.  There are cases where 
            	// exceptions are ignored.
            	logger.error("Unable to get a database connection", e);
            	throw e;
            }
            return conn;
		}
	}

	/**
	 * Initialize the pool with the given information.
	 * 
	 * @param driverClassName name of the class implementing the JDBC driver.
	 * @param driverClassPath location of the JAR containing the JDBC driver.
	 * @param url URL for accessing the RIM database for customer profile.
	 * @param props connection options to be used when creating a connection
	 *        to the RIM database.
	 * @param maxConnections maximum number of connections to keep in the pool.
	 */
	public void initialize(String driverClassName, String driverClassPath,
			               String url, Properties props, int maxConnections)
			throws CalloutException {
		// maxConnections caps the number of connections the GenericObjectPool has active at once.
		connPool = new GenericObjectPool(new ConnectionFactory(driverClassName,
				                                               driverClassPath,
				                                               url,
				                                               props), 
				                         maxConnections);
	}
	
	public void destroy() throws Exception {
		try {
			connPool.clear();
			connPool.close();
		} catch (Exception e) {
			// Pool exceptions are rewrapped as SQLException with only the message, so the original
			// stack trace is not kept.
			throw new SQLException(e.getMessage());
		}
	}

	public Connection getConnection() throws SQLException {
		try {
			return (Connection) connPool.borrowObject();
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public void closeConnection(Connection conn) throws SQLException {
		try {
			// Connections must be returned here, not closed, so the pool can reuse them.
			connPool.returnObject(conn);
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}
}
