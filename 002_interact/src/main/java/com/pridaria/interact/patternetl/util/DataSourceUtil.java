package com.pridaria.interact.patternetl.util;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is a utility class to deal with the data source specific
 * operations such as getting the connection, closing the connection, executing queries etc
 *
 */
public class DataSourceUtil {
    private static final InteractLogger logger = InteractLogger.getLogger(DataSourceUtil.class);

    /**
     * This method creates a connection for the given connection
     * information.
     *
     * @param connData DB connection information
     * @return a new database connection
     * @throws MigrationDAOException
     */
    public static Connection getConnection(ConnectionData connData) throws MigrationDAOException {
        try {
            // The Driver.class is loaded and newInstances() so that Driver is properly registered by driver manager
            Class.forName(connData.getJdbcDriverClassName()).newInstance();
            // Opened directly through DriverManager, outside the pools, and keeps the driver's
            // default auto-commit.
            return DriverManager.getConnection(connData.getJdbcURI(), connData.getUserName(), connData.getPassword());
        } catch (Exception e) {
            logger.error("Caught exception while opening connection to " + connData, e);
            throw new MigrationDAOException("Caught exception while opening connection to " + connData, e);
        }
    }

    /**
     * Safely roll back the given connection if it is not null
     *
     * @param connection connection to be rolled back
     */
    public static void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.warn("Error when calling Connection Rollback: ", e);
            }
        }
    }

    /**
     * Safely close the given result set if it is not null
     *
     * @param resultSet result set to be closed
     */
    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                logger.warn("Error when closing Database Result Set: ", e);
            }
        }
    }

    /**
     * Safely close the given statement if it is not null
     *
     * @param statement statement to be closed
     */
    public static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.warn("Error when closing Database Statement: ", e);
            }
        }
    }

    /**
     * Safely close the given connection if it is not null
     *
     * @param connection connection to be closed
     */
    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // Error closing the DB connection
                logger.warn("Error when closing Database Connection: ", e);
            }
        }
    }

    /**
     * This method log the sql exception and all its associated next exceptions
     *
     * @param logger
     * @param msg
     * @param e
     */
    public static void logSQLException(InteractLogger logger, String msg, SQLException e) {
        logger.error(msg, e);
        SQLException nextError = e.getNextException();
        // A batch or driver can chain several errors; each one is logged with its SQLSTATE and
        // vendor code.
        while (nextError != null) {
            logger.error("Next SQL Exception message:  " + nextError.getMessage() + ", SQLSTATE: "
                    + nextError.getSQLState() + ", SQL error code: " + nextError.getErrorCode(), nextError);
            nextError = nextError.getNextException();
        }
    }

    /**
     * This method logs the exception as error
     *
     * @param logger
     * @param msg
     * @param e
     */
    public static void logException(InteractLogger logger, String msg, Exception e) {
        logger.error(msg, e);
    }

    /**
     * This method to execute sql
     *
     * @param conn
     * @param sql to be fired on database.
     *
     * @throws MigrationDAOException
     */
    public static void executeStmt(Connection conn, String sql, boolean shouldCommit) throws MigrationDAOException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
            // With shouldCommit false the caller owns the transaction and must commit or roll
            // back.
            if (shouldCommit) {
                conn.commit();
            }
        } catch (SQLException e) {
            DataSourceUtil.logSQLException(logger, "Caught SQL exception while excuting sql: " + sql + ", conn", e);
            throw new MigrationDAOException("Caught SQL exception while excuting sql: " + sql + ", conn", e);
        } finally {
            if (stmt != null) {
                DataSourceUtil.closeStatement(stmt);
            }
            // The connection is left open for the caller
        }
    }

    /**
     * This method sets autocommit to false and isolation level to read committed.
     *
     * @param con connection handle
     * @throws SQLException
     */
    public static void initConnection(Connection con) throws SQLException {
        // Matches what ConnectionManager expects: callers control commits explicitly.
        con.setAutoCommit(false);
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
}
