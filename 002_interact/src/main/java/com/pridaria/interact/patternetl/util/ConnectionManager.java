package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.util.dbaccess.DBConnectionConfiguration;
import com.pridaria.interact.util.dbaccess.DBConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * A connection manager to manage the database connections.
 * <p>
 * Maintains two connection managers, one for the runtime and other for the target datasources.
 * </p>
 * <p>
 * Also, retries getting a database connection if it fails.
 * </p>
 *
 */
public class ConnectionManager {
    private static final InteractLogger logger = InteractLogger.getLogger(ConnectionManager.class);

    /**
     * Connection manager to manage the connections to runtime tables (source table).
     */
    private volatile DBConnectionManager rtConManager = null;

    /**
     * Connection manager to manage the connections to target table.
     */
    private volatile DBConnectionManager tarConManager = null;

    /**
     * Holds connection informatin for runtime DB
     */
    private final ConnectionData rtConData;

    /**
     * Holds connection informatin for target DB
     */
    private final ConnectionData targetConData;

    /**
     * Constructor for Connection Manager.
     * <p>
     * Creates and initializes the connection pools for Runtime and Target DB.
     * </p>
     *
     * @param rtConData
     * @param rtConPolSize
     * @param targetConData
     * @param tarConPolSize
     * @throws MigrationDAOException
     */
    public ConnectionManager(ConnectionData rtConData, int rtConPolSize, ConnectionData targetConData, int tarConPolSize)
            throws MigrationDAOException {

        DBConnectionConfiguration rtConfig = DBConnectionConfiguration.createConfigurationWithJDBC(rtConData
                .getJdbcDriverClassName(), rtConData.getJdbcURI(), rtConData.getUserName(), rtConData.getPassword(),
                rtConPolSize);

        DBConnectionConfiguration targetConfig = DBConnectionConfiguration.createConfigurationWithJDBC(targetConData
                .getJdbcDriverClassName(), targetConData.getJdbcURI(), targetConData.getUserName(), targetConData
                .getPassword(), tarConPolSize);

        // Pools are built before the data fields are set; a failure here leaves the object
        // unconstructed.
        this.Initialize(rtConfig, targetConfig);

        this.rtConData = rtConData;
        this.targetConData = targetConData;
    }

    /**
     * This method creates connection managers for runtime and target databases,
     * using the given connection configuration.
     *
     * @param rtConfig runtime DB connection configuration
     * @param targetConfig target DB connection configuration
     * @throws MigrationDAOException
     */
    public synchronized void Initialize(DBConnectionConfiguration rtConfig,
                                        DBConnectionConfiguration targetConfig) throws MigrationDAOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing data source connection managers");
        }

        try {
            // Do not update the class level connection manager (rtConManager) with invalid handle.
            DBConnectionManager rtConManager_new = new DBConnectionManager(rtConfig);
            DBConnectionManager oldConManager = this.rtConManager;
            this.rtConManager = rtConManager_new;
            if (oldConManager != null) {
                try {
                    // The old manager is shut down only after the field points at its replacement.
                    oldConManager.shutdown();
                } catch (Exception e) {
                    logger.warn("Error in closing old Runtime DB connection", e);
                }
            }

            // Do not update the class level connection manager (tarConManager) with invalid handle.
            DBConnectionManager tarConManager_new = new DBConnectionManager(targetConfig);
            oldConManager = this.tarConManager;
            this.tarConManager = tarConManager_new;
            if (oldConManager != null) {
                try {
                    oldConManager.shutdown();
                } catch (Exception e) {
                    logger.warn("Error in closing old Target DB connection", e);
                }
            }
        } catch (InteractDataAccessException e) {
            // If the target manager fails, the runtime manager has already been replaced.
            throw new MigrationDAOException("Error in initializing ETL DB connections", e);
        }
    }

    /**
     * This method is used to shutdown the connection manager created
     * to manage the runtime and target connections.
     */
    public synchronized void shutdown() {
        // Each side is shut down separately, so a failure on one, including a null field, still
        // lets the other close.
        try {
            this.rtConManager.shutdown();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error in closing Interact RT DB Connection.", e);
            }
        }
        // Later getRTConnection or getTargetConnection calls pass this null manager, which fails
        // and is reported as a connection error.
        this.rtConManager = null;

        try {
            this.tarConManager.shutdown();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error in closing Target DB Connection.", e);
            }
        }
        this.tarConManager = null;
    }

    /**
     * This method returns a connection handle. It also sets AutoCommit to false and the isolation level
     * to read committed.
     *
     * @param conManager connection manager
     * @return Connection handle for connection manager.
     * @throws MigrationDAOException if an error occurs while fetching connection.
     */
    private Connection getConnection(DBConnectionManager conManager) throws MigrationDAOException {
        Connection con = null;
        try {
            con = conManager.getConnection();
            // Every pooled connection is set to manual commit, so callers must commit or roll
            // back.
            DataSourceUtil.initConnection(con);
            return con;
        } catch (SQLException e) {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException closeEx) {
                    logger.warn("Error in closing DB connection", closeEx);
                }
            }
            throw new MigrationDAOException("Error in getting DB connection", e);
        } catch (InteractDataAccessException e) {
            throw new MigrationDAOException("Error in getting DB connection", e);
        } 
    }

    /**
     * This method returns the DB connection. In case of failure to obtain DB connection,
     * it will try to reconnect the database based on the configuration.
     *
     * @param conManager connection manager for which re-connect functionality to be added.
     * @return Database connection
     * @throws MigrationDAOException it fails to obtain connection
     * @Note: This method will add delay in thread if connection to DB fails.
     */
    private Connection getConnectionWithRetries(DBConnectionManager conManager, int delayTime, int retryPeriod)
            throws MigrationDAOException {
        Connection con = null;

        try {
            // -1 tries once; 0 retries forever; a positive value retries until that many seconds
            // have passed.
            if (retryPeriod != -1) {
                Date startTime = new Date();
                while (true) {
                    try {
                        con = getConnection(conManager);
                        break;
                    } catch (MigrationDAOException sqe) {
                        logger.warn("Failed to Connect to Database. Retrying after " + delayTime + " seconds...");
                        // Delay is in seconds; multiplying int values overflows for delays above
                        // about 24 days.
                        Thread.sleep(delayTime * 1000);
                        Date currentTime = new Date();
                        if (retryPeriod == 0) {
                            continue;
                        }
                        // The elapsed check runs after the sleep, so the total wait can exceed
                        // retryPeriod by up to one delay.
                        if (((currentTime.getTime() - startTime.getTime()) / 1000) >= retryPeriod) {
                            break;
                        }
                    }
                }
            } else {
                con = getConnection(conManager);
            }

            // Reached when the retry period ran out without a connection.
            if (con == null) {
                throw new MigrationDAOException("Error in getting DB connection.");
            }
        } catch (Exception e) {
            throw new MigrationDAOException("Error in getting DB connection", e);
        }

        return con;
    }

    /**
     * This method returns the database connection of runtime DB
     *
     * @return Connection, to the RT database
     * @throws MigrationDAOException
     */
    public Connection getRTConnection() throws MigrationDAOException {
        Connection con = null;
        try {
            con = getConnectionWithRetries(rtConManager,
                    rtConData.getConnectionRetryDelay(), rtConData.getConnectionRetryPeriod());
        } catch (MigrationDAOException e) {
            throw new MigrationDAOException("Error in getting RunTime DB connection", e);
        }
        return con;
    }

    /**
     * This method returns the database connection of target DB
     * @return Connection, to the target database
     * @throws MigrationDAOException
     */
    public Connection getTargetConnection() throws MigrationDAOException {
        Connection con = null;
        try {
            con = getConnectionWithRetries(tarConManager,
                    targetConData.getConnectionRetryDelay(), targetConData.getConnectionRetryPeriod());
        } catch (MigrationDAOException e) {
            throw new MigrationDAOException("Error in getting Target DB connection", e);
        }
        return con;
    }
}
