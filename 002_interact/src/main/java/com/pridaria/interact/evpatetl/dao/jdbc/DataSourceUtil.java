/*
 * Static JDBC helpers shared by the ETL DAOs: they open a connection from ConnectionData, roll
 * back or close resources without throwing, log SQL exception chains, and run a single update
 * statement. Failures when opening or executing are logged and then rethrown as
 * MigrationDAOException. Failures in rollback and close are only logged as warnings, so these
 * helpers can sit in finally blocks without hiding the first error.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.interact.evpatetl.exception.MigrationDAOException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DataSourceUtil {

    private static final Logger logger = Logger.getLogger(DataSourceUtil.class);

    /**
     * Loads and instantiates the driver class named in connData, then asks DriverManager for a
     * connection; any exception, such as an unknown class or bad credentials, is logged and
     * wrapped.
     */
    public static Connection getConnection(final ConnectionData connData) throws MigrationDAOException {
        try {
            Class.forName(connData.getJdbcDriverClassName()).newInstance();
            return DriverManager.getConnection(connData.getJdbcURI(), connData.getUserName(), connData.getPassword());
        } catch (final Exception e) {
        	logger.error("Caught exception while opening connection to " + connData, e);
        	throw new  MigrationDAOException("Caught exception while opening connection to " + connData, e);
        }
    }
    
    /**
     * A null connection is ignored, so callers can pass one that was never opened.
     */
    public static void rollback(final Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (final SQLException e) {
                logger.warn("Error when calling Connection Rollback: "  , e);
            }
        }
    }

    public static void closeResultSet(final ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (final SQLException e) {
                logger.warn("Error when closing Database Result Set: " , e);
            }
        }
    }

    public static void closeStatement(final Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (final SQLException e) {
                logger.warn("Error when closing Database Statement: ", e);
            }
        }
    }

    public static void closeConnection(final Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (final SQLException e) {
                logger.warn("Error when closing Database Connection: ", e);
            }
        }
    }

    /**
     * Logs the first exception with its stack, then follows getNextException so that each chained
     * database error gets its own entry with its SQLSTATE and vendor code.
     */
    public static void logSQLException(final Logger logger, final String msg, SQLException e) {
        logger.error(msg, e);
        for (e = e.getNextException(); e != null; e = e.getNextException()) {
            logger.error("Next SQL Exception message:  " + e.getMessage()
                + ", SQLSTATE: " + e.getSQLState()
                + ", SQL error code: " + e.getErrorCode() , e);
        }
    }

    public static void logException(final Logger logger, final String msg, final Exception e) {
        logger.error(msg, e);
    }

	/**
	 * Commits only when shouldCommit is true, which lets callers group several statements into one
	 * transaction. The statement is closed in every case, and an SQLException is logged with its
	 * chain and rethrown wrapped.
	 */
	public static void executeStmt(final Connection conn, final String sql, final boolean shouldCommit)
			throws MigrationDAOException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			if (shouldCommit) {
				conn.commit();
			}
		} catch (final SQLException e) {
			logSQLException(logger, "Caught SQL exception while excuting sql: " + sql + ", conn", e);
			throw new MigrationDAOException("Caught SQL exception while excuting sql: " + sql + ", conn", e);
		} finally {
			if (stmt != null) {
				closeStatement(stmt);
			}
		}
	}

}
