/*
 * Hands out blocks of consecutive ids for each entity type from a table of TypeID to NextID
 * counters. The public getNextBulkIDs reads the counter, creating the row with the configured
 * initial value when none exists. It then advances the counter with an update that succeeds only
 * if NextID is still the value it read. A lost race raises IDConcurrencyException, and the read
 * and update are repeated on a fresh connection until the configured retry count runs out. The
 * caller gets the first id of the reserved block.
 */
package com.pridaria.interact.dao.jdbc;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.dao.TableNameConstants;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC implementation of the {@link IIDsByTypeDAO} interface.
 *
 */
public class IDsByTypeDAOJdbcImpl implements IIDsByTypeDAO {


    private static InteractLogger logger = InteractLogger.getLogger(IDsByTypeDAOJdbcImpl.class);

    public IDsByTypeDAOJdbcImpl() {
    }


    /**
     * Returns the first id of a block of numberOfIDs ids, e.g. with NextID at 1000 and a request
     * for 50, it returns 1000 and leaves NextID at 1050, so 1000 to 1049 belong to the caller.
     */
    @Override
    public long getNextBulkIDs(DataSourceConfig dataSourceConfig,
            IDType entityTypeID, long numberOfIDs) throws DataAccessException {
        // Read on each call and lowered by one per concurrency failure; with a value of 3, the
        // third failure is rethrown and then wrapped below.
        int retries = ConfigurationManager.getInstance().getRuntimeBean().getIDsByTypeConfig().getRetries();

        Connection conn = null;
        try {
            while (true) {
                try {
                    conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
                    try {
                        long result = this.getNextBulkIDs(conn, entityTypeID, numberOfIDs);
                        if (logger.isDebugEnabled()) {
                            logger.debug("IDsByTypeDAOJdbcImpl:getNextBulkIDs() calling commit");
                        }
                        // Commits only after the guarded update changed exactly one row.
                        DataSourceUtil.commit(conn);
                        return result;
                    } catch (IDConcurrencyException e) {
                        retries--;
                        // Only concurrency failures loop; any other exception leaves the loop at
                        // once and is wrapped below.
                        if (retries == 0) throw e;                    
                    }
                } finally {
                    // Each attempt closes its own connection, and clearing conn keeps a failed
                    // reconnect on the next pass from closing this one again.
                    DataSourceUtil.closeConnection(conn, true);
                    conn = null;
                }
            }
        } catch (Exception e) {
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
        }
    }

    private long getNextBulkIDs(Connection conn, IDType entityTypeID, long numberOfIDs) throws SQLException, IDConcurrencyException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = "SELECT NextID FROM " + TableNameConstants.getIdsByTypeTableName() + " WHERE TypeID = ?";
        long nextID = -1;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, entityTypeID.getId());
            rs = stmt.executeQuery();
            // Keeps the last row read; -1 means the type has no row yet.
            while (rs.next()) {
                nextID = rs.getLong(1);
            }
            if (nextID == -1) {
                // The configured initial value becomes the first id handed out, and the guarded
                // update below then advances it by the request size.
                nextID = this.addNewRow(conn, entityTypeID);
            }
        }
        finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(stmt);
            stmt = null;
        }

        try {
            // optimistic update: fails if another caller changed NextID in the meantime
            sql = "UPDATE " + TableNameConstants.getIdsByTypeTableName() + " SET NextID = " + (nextID + numberOfIDs) +
                    " WHERE TypeID = ?" +
                    " AND NextID = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, entityTypeID.getId());
            stmt.setLong(2, nextID);
            // Exactly one row must change; zero rows means another caller moved NextID after it
            // was read.
            if (1 != stmt.executeUpdate()) {
                throw new IDConcurrencyException();
            }
            else {
                return nextID;
            }
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
        }
    }

    /**
     * synchronized locks only this DAO instance, so it orders inserts from threads sharing the
     * object but not from other instances or processes.
     */
    private synchronized long addNewRow(Connection conn, IDType entityTypeID) throws SQLException {
        long initialValue = ConfigurationManager.getInstance().getRuntimeBean().getIDsByTypeConfig().getInitialValue();
        PreparedStatement stmt = null;
        try {
            String sql = "INSERT INTO " + TableNameConstants.getIdsByTypeTableName() + " (TypeID, NextID) VALUES (?,?)";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, entityTypeID.getId());
            stmt.setLong(2, initialValue);
            stmt.executeUpdate();
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
        }

        return initialValue;
    }

    /**
     * Marks a lost optimistic update; it is caught by the retry loop and wrapped in
     * DataAccessException when rethrown, so it never leaves the class unwrapped.
     */
    private static class IDConcurrencyException extends Exception {

        private static final long serialVersionUID = 1L;
    }
}
