/*
 * Writes a collection of defaulted-statistics messages to the defaults table as one batch inside
 * one transaction. persistData gets a connection through DataSourceUtil using the config's retry
 * settings. It prepares a single INSERT and binds eight columns for each message, adding each as a
 * batch entry. It then runs the batch through QueryUtil and commits. Any exception rolls back
 * everything batched so far and is rethrown as DataAccessException, and the statement and
 * connection are closed in every case.
 */
package com.pridaria.interact.dao.jdbc;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.dao.TableNameConstants;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.defaultedstats.IDefaultedStatsData;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Collection;

/**
 * JDBC logging DAO that writes defaulted statistics to the database.
 */
public class DefaultedStatsDAOJdbcImpl implements ILoggingDAO {

    /**
     * logger instance
     */
    protected InteractLogger logger = InteractLogger.getLogger(getClass());


    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ILoggingDAO#initialize(com.pridaria.interact.dao.DataSourceConfig)
     */
    @Override
    public void initialize(DataSourceConfig dataSrcConfig) {

        // Not needed for JDBC implementation
    }


    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.ILoggingDAO#persistData(com.pridaria.interact.dao.DataSourceConfig, java.util.Collection)
     */
    @Override
    public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> msgDataList)
                                                                throws DataAccessException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {

            // This retries on SQLException as the config's delay and period dictate, and records
            // the elapsed time as a "getConn-" stat under the data source name.
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            conn.setAutoCommit(false);

            // Insert one row per defaulted statistic, written as a single batch
            String sql = "INSERT INTO " + TableNameConstants.getDefaultStatTableName() + " (TimeID, DateID, SegmentID, SegmentName, IPID, IPName, ICID, Occurrences) " +
                         "VALUES (?,?,?,?,?,?,?,?)";

            stmt = conn.prepareStatement(sql);

            for(IConsumableMessageData msgData : msgDataList){
                // A message of any other type throws ClassCastException here, which the catch
                // below turns into a rollback of the whole batch.
                IDefaultedStatsData data = (IDefaultedStatsData) msgData;

                // The occurrence count travels as the message's extra data. A null here fails when
                // it is unboxed at column 8, which also rolls back the batch.
                Long occurrences = (Long)data.getExtraData();
                if (logger.isDebugEnabled()) {
                    logger.debug("Writing defaults stats to database: " + data + ", occurrences: " + occurrences );
                }
                stmt.setLong(1, data.getTimeId());
                stmt.setLong(2, data.getDateId());
                stmt.setLong(3, data.getSegmentId());

                // The segment name may be null, so it is bound with an explicit VARCHAR type.
                if (data.getSegmentName() != null) {
                    stmt.setString(4, data.getSegmentName());
                }
                else {
                    stmt.setNull(4, Types.VARCHAR);
                }

                stmt.setLong(5, data.getInteractionPointId());
                stmt.setString(6, data.getInteractionPointName());
                stmt.setLong(7, data.getInteractiveChannelID());
                stmt.setLong(8, occurrences);
                stmt.addBatch();
            }

            // Nothing reaches the database before this point, so one bad row aborts every row of
            // the call.
            QueryUtil.executeBatch(stmt, logger);
            conn.commit();

        } catch (Exception e) {
            DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR,  new Serializable[]{e.getLocalizedMessage()}, e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            // Passing true restores auto-commit before the connection is closed, so a pooled
            // connection is returned in its default state.
            DataSourceUtil.closeConnection(conn,true);
        }
    }
}
