package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.dbaccess.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

/**
 * Checks if the learning aggregator has run since this thread last ran.
 * If there was a run of the aggregator since then,
 * it assumes all the offer stats have been aggregated.
 * It then cleans the offer stats staging table
 * and the attr staging table.
 *
 */
public class LearningAggregatorDeleteThread implements Runnable {
    /**
     * Holds no lock of its own; the last-run time is kept per instance, so only one instance
     * should be scheduled.
     */
    private LearningAggregator aggregator;
    private LearningCacheManager cacheMgr;
    private LearningAttributeValueManager attributeValueMgr;
    private Timestamp lastAggregationTimeThisDeleteThreadRan;
    private InteractLogger logger = InteractLogger.getLogger(LearningAggregatorDeleteThread.class);


    public LearningAggregatorDeleteThread(LearningAggregator aggregator, LearningCacheManager cacheMgr, LearningAttributeValueManager attributeValueManager) {
        this.aggregator = aggregator;
        this.cacheMgr = cacheMgr;
        attributeValueMgr = attributeValueManager;
    }

    @Override
    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting learning aggregator delete thread");
        }
        Thread.currentThread().setName("LearningAggregatorDeleteThread");

        Connection connection = null;

        try {
            connection = aggregator.getConnection();
            // Auto-commit makes each delete batch commit on its own, so the batched loop releases
            // rows as it goes instead of holding one large transaction.
            connection.setAutoCommit(true);

            //Read lock to see if the aggregation has run lately
            //by checking if last aggregation time has been updated.
            Timestamp lastAggregationTimeFromDB = getLastAggregationTime(connection);

            //Nothing to delete - an aggregation run hasn't happened yet
            if (lastAggregationTimeFromDB == null) {
                logger.debug("Aggregation hasn't run since our last delete - nothing to delete");
                return;
            }

            //Has an aggregation run happened since our last delete run?
            //If so, clean the staging tables.
            if ((lastAggregationTimeThisDeleteThreadRan == null) || lastAggregationTimeThisDeleteThreadRan.getTime() < lastAggregationTimeFromDB.getTime()) {
                long start = System.currentTimeMillis();

                // Rows up to the aggregation time read from the database are removed, so nothing
                // logged after that aggregation run is deleted.
                cleanOfferTransactionTable(lastAggregationTimeFromDB, connection);
                long ts1 = System.currentTimeMillis();
                cleanAttrTransactionTable(lastAggregationTimeFromDB, connection);
                long ts2 = System.currentTimeMillis();
                deleteUnusedLearningAttributes(connection);
                long ts3 = System.currentTimeMillis();

                if (logger.isDebugEnabled()) {
                    logger.debug("Delete offer tx table: " + (ts1 - start));
                    logger.debug("Delete offer attribute tx table: " + (ts2 - ts1));
                    logger.debug("Delete attribute table: " + (ts3 - ts2));
                }
                // Recorded only after all three deletes succeed, so a failure in any of them
                // leaves the old value and the same cleanup is retried on the next run.
                lastAggregationTimeThisDeleteThreadRan = lastAggregationTimeFromDB;

                if (logger.isDebugEnabled()) {
                    logger.debug("Finished calling learning aggregator delete:" + (System.currentTimeMillis() - start));
                }
            } else {
                logger.debug("Aggregation hasn't run since our last delete - nothing to delete");
            }
        } catch (Exception e) {
            logger.error("Error deleting processed transactions", e);
        } finally {
            try {
                // Closed in every path, including the early return when no aggregation time
                // exists.
                aggregator.closeConnection(connection, false);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Reads the time of the last aggregation run.
     * It is used to find out whether an aggregation run happened
     * since the last delete.
     */
    protected Timestamp getLastAggregationTime(Connection connection) throws SQLException {
        String query = aggregator.getQuery("checkLock");
        ResultSet rs = null;
        Statement statement = null;

        try {
            statement = connection.createStatement();
            rs = statement.executeQuery(query);
            Timestamp lastAggregationTime = null;
            // An empty result leaves the time null, which the caller treats as no aggregation
            // having run yet.
            if (rs.next()) {
                lastAggregationTime = rs.getTimestamp("LastMergeTimeStamp");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("LastAggregationTime:" + lastAggregationTime);
            }

            return lastAggregationTime;
        } finally {
            DataSourceUtil.closeResultSet(rs);
            DataSourceUtil.closeStatement(statement);
        }
    }

    /**
     * This method deletes the transactions corresponding to an offer
     * if the transaction time is less than or equal to the time argument
     * passed in (server time).
     *
     * @param endTime - a timestamp in sync with server time
     * @throws SQLException
     */
    private void cleanOfferTransactionTable(Timestamp endTime, Connection connection) throws SQLException {
        Query query = cacheMgr.getQuery("cleanOfferTx");

        //Execute the query to delete offers information
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting staging data of offers using SQL " + query);
        }
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(query.getQuery());
            // Only the built-in query gets the end time bound; a custom query is run as written.
            // The null check comes after query was already dereferenced, so it never guards the
            // call above.
            if ((query != null) && (query.getSource() == Query.QuerySource.BuiltIn)) {
                preparedStatement.setTimestamp(1, endTime);
            }
            int deleteCount = preparedStatement.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("Deleted this many rows from UACI_OfferTxAll:" + deleteCount);
            }
        } finally {
            DataSourceUtil.closeStatement(preparedStatement);
        }
    }

    /**
     * This method deletes the offer stats transactions
     * if the transaction time is less than or equal to the time argument
     * passed in (server time). The built-in query deletes in limited batches.
     *
     * @param endTime - a timestamp in sync with server time
     * @throws SQLException
     */
    private void cleanAttrTransactionTable(Timestamp endTime, Connection connection) throws SQLException {
        Query query = cacheMgr.getQuery("cleanAttrTx");
        String sql = query.getQuery();
        if (query.getSource() == Query.QuerySource.BuiltIn) {
            //Place a limit on deletes
            sql = DBCommands.getDeleteQueryWithLimit(cacheMgr.getLearningConfig().getDataSourceType(), cacheMgr.getQuery("offerStatsTXTableName").getQuery(), "LogTime <= ?", "SeqNum", MiscellaneousUtils.getPropertyWithDefault("interact.learning.deletelimit", 10000));
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting transactions in UACI_OfferStatsTx prior to " + new Date(endTime.getTime()));
            }
        }

        int deleteCount = 0;
        int totalDeleted = 0;
        PreparedStatement preparedStatement = null;
        //Execute the query to delete offers information
        try {
            preparedStatement = connection.prepareStatement(sql);
            // Only the built-in query carries the LogTime parameter; a custom query runs once with
            // no bound parameters, and totalDeleted stays 0 for the log in that case.
            if ((query != null) && (query.getSource() != Query.QuerySource.BuiltIn)) {
                deleteCount = preparedStatement.executeUpdate();
            } else {
                // The built-in statement deletes at most the configured limit per call, so it is
                // repeated until a pass deletes nothing; with the default of 10000 and 25000
                // eligible rows, that is passes of 10000, 10000, 5000 and 0.
                do {
                    preparedStatement.setTimestamp(1, endTime);
                    deleteCount = preparedStatement.executeUpdate();
                    totalDeleted += deleteCount;
                } while (deleteCount > 0);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting this many rows from UACI_OfferStatsTx:" + totalDeleted);
            }
        } finally {
            DataSourceUtil.closeStatement(preparedStatement);
        }
    }


    /**
     * Removes stats and attribute values whose attribute name is not in the current set of
     * learning attributes; stats go first, then the attribute rows.
     */
    protected void deleteUnusedLearningAttributes(Connection connection) throws SQLException {
        // Delete learning attributes which are no longer referred to in the resources
        Set<String> learningAttributes = attributeValueMgr.getAllLearningAttributes();

        //Nothing to delete
        if ((learningAttributes == null) || (learningAttributes.size() == 0)) {
            return;
        }

        Query query;
        //Build the list of attributes
        StringBuilder learningAttributesStr = new StringBuilder("(");
        for (String learningAttribute : learningAttributes) {
            // Each name is lower-cased with embedded single quotes doubled, so a name like o'brien
            // becomes 'o''brien' inside the SQL literal list.
            learningAttributesStr.append("'").append(learningAttribute.toLowerCase().replace("'", "''")).append("'").append(",");
        }
        // The set is non-empty here, so the builder always ends with a trailing comma; dropping it
        // turns "('a','b'," into "('a','b'".
        if (learningAttributesStr.length() > 0) {
            learningAttributesStr.deleteCharAt(learningAttributesStr.length() - 1);
        }
        learningAttributesStr.append(")");

        //First delete the attributes from uaci_attrStats
        query = cacheMgr.getQuery("delUnusedAttrStats");
        String sql = query.getQuery();
        // The list is used as a regex replacement, so a '$' or backslash in an attribute name
        // would be read as a group reference or escape by replaceAll.
        sql = sql.replaceAll("%ATTRIBUTE_LIST%", learningAttributesStr.toString());

        Statement statement = null;
        try {
            statement = connection.createStatement();

            int deleteCount = statement.executeUpdate(sql);
            if (logger.isDebugEnabled()) {
                logger.debug("Deleted this many rows of old attribute data:" + deleteCount);
            }
            query = cacheMgr.getQuery("delUnusedAttr");
            sql = query.getQuery();

            sql = sql.replaceAll("%ATTRIBUTE_LIST%", learningAttributesStr.toString());
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting old attributes from uaci_attributeValue: " + query);
            }

            deleteCount = statement.executeUpdate(sql);
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting this many rows of old attribute data:" + deleteCount);
            }
        } finally {
            if (statement != null) {
                DataSourceUtil.closeStatement(statement);
            }
        }
    }
}
