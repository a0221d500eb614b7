package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.constraints.ConstraintState;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IConstraintDAO;
import com.pridaria.interact.dao.TableNameConstants;
import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.QueryUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * JDBC implementation of the interface {@link IConstraintDAO}, keeping the
 * offer counts of constraints in the OfferCount table.
 */

public class ConstraintDAOJdbcImpl implements IConstraintDAO {


    /**
     * Reference to the logger for the current class
     */
    private static InteractLogger logger = InteractLogger.getLogger(ConstraintDAOJdbcImpl.class);

    /**
     * Name of the table used to store the offer counts
     */
    protected static final String TABLE_NAME = "OfferCount";

    /**
     * SQL query used to select from the UACI_OfferCount table
     */
    protected static String SQL_SELECT_OFFER_COUNT = null;

    /**
     * SQL query used to update from the UACI_OfferCount table
     */
    protected static String SQL_UPDATE_OFFER_COUNT = null;

    /**
     * SQL query used to insert into the UACI_OfferCount table
     */
    protected static String SQL_INSERT_OFFER_COUNT = null;

    /**
     * SQL to select all rows by IC ID
     */
    protected static String SQL_SELECT_ALL_BY_IC = null;

    /**
     * SQL TO DELETE OLD ENTRIES
     */
    protected static String SQL_DELETE_OLD_ENTRIES = null;

    /**
     * SQL to retrieve the current time
     */
    protected static String SQL_GET_TIMESTAMP = null;

    /**
     * Name of the table locked while purging
     */
    protected static String LOCK_TABLE = null;

    /**
     * @exclude
     *  trivial bean to represent one row in the offer count table in the DB.
     *
     */
    public class OfferCountRecord{
        private long constraintID;
        private long icID;
        private Timestamp logTime;
        private int currentCount;
        /**
         * @exclude
         * @return
         */
        public long getConstraintID() {
            return constraintID;
        }
        /**
         * @exclude
         * @param constraintID
         */
        public void setConstraintID(long constraintID) {
            this.constraintID = constraintID;
        }
        /**
         * @exclude
         * @return
         */
        public long getIcID() {
            return icID;
        }
        /**
         * @exclude
         * @param icID
         */
        public void setIcID(long icID) {
            this.icID = icID;
        }
        /**
         * @exclude
         * @return
         */
        public Timestamp getLogTime() {
            return logTime;
        }
        /**
         * @exclude
         * @param logTime
         */
        public void setLogTime(Timestamp logTime) {
            this.logTime = logTime;
        }
        /**
         * @exclude
         * @return
         */
        public int getCurrentCount() {
            return currentCount;
        }
        /**
         * @exclude
         * @param currentCount
         */
        public void setCurrentCount(int currentCount) {
            this.currentCount = currentCount;
        }

    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.IConstraintDAO#initialize()
     *
     */
    public void initialize() {

        //SQL_SELECT_OFFER_COUNT
        StringBuilder sb = new StringBuilder();
        // These statements are stored in static fields, so initialize must run before any
        // allocation or purge, and the last call defines the SQL for every instance.
        sb.append("SELECT CurrentOfferCount FROM ").append(TableNameConstants.getSchemaName()).append(TABLE_NAME);
        sb.append(" WHERE ConstraintID = ?");
        SQL_SELECT_OFFER_COUNT = sb.toString();
        if(logger.isDebugEnabled()){
            logger.debug("SQL_SELECT_OFFER_COUNT:" + SQL_SELECT_OFFER_COUNT);
        }

        //SQL_UPDATE_OFFER_COUNT
        sb = new StringBuilder();
        sb.append("UPDATE ").append(TableNameConstants.getSchemaName()).append(TABLE_NAME);
        sb.append(" SET CurrentOfferCount = ?, logTime = ? ");
        sb.append("WHERE ConstraintID = ? ");
        // Matching on the previously read count makes the update a compare-and-set: if another
        // writer changed the count since it was read, zero rows match and the caller treats that
        // as a concurrency conflict and retries.
        sb.append("AND CurrentOfferCount = ?");
        SQL_UPDATE_OFFER_COUNT = sb.toString();
        if(logger.isDebugEnabled()){
            logger.debug("SQL_UPDATE_OFFER_COUNT:" + SQL_UPDATE_OFFER_COUNT);
        }

        //SQL_INSERT_OFFER_COUNT
        sb = new StringBuilder();
        sb.append("INSERT INTO ").append(TableNameConstants.getSchemaName()).append(TABLE_NAME);
        sb.append(" (constraintID, icID, logTime, currentOfferCount) VALUES (?,?,?,?) ");
        SQL_INSERT_OFFER_COUNT = sb.toString();
        if(logger.isDebugEnabled()){
            logger.debug("SQL_INSERT_OFFER_COUNT:" + SQL_INSERT_OFFER_COUNT);
        }

        //SQL_SELECT_ALL_BY_IC
        sb = new StringBuilder();
        sb.append("SELECT constraintID, logTime FROM ").append(TableNameConstants.getSchemaName()).append(TABLE_NAME);
        sb.append(" WHERE icID = ?");
        SQL_SELECT_ALL_BY_IC = sb.toString();
        if(logger.isDebugEnabled()){
            logger.debug("SQL_SELECT_ALL_BY_IC:" + SQL_SELECT_ALL_BY_IC);
        }

        //SQL_DELETE_OLD_ENTRIES
        sb = new StringBuilder();
        sb.append("DELETE FROM ").append(TableNameConstants.getSchemaName()).append(TABLE_NAME);
        sb.append(" WHERE constraintId = ? and logTime = ?");
        SQL_DELETE_OLD_ENTRIES = sb.toString();
        if(logger.isDebugEnabled()){
            logger.debug("SQL_DELETE_OLD_ENTRIES:" + SQL_DELETE_OLD_ENTRIES);
        }

        // The lock table name is the schema-qualified offer count table name with the suffix
        // "Lck".
        LOCK_TABLE = TableNameConstants.getSchemaName()  + TABLE_NAME + "Lck";

    }

    /**
     * Exclude from scripting - INTERNAL USE ONLY
     *
     * Allocates up to allocationSize offers for the constraint. The actual allocation is
     * limited by the max number of offers of the constraint (unlimited if that is null)
     * minus the current count. If no offer record exists yet, a new database record is
     * added; otherwise the existing record is updated. The constraint state receives the
     * actual allocation and the new current count.
     *
     * @param dataSourceConfig - dbms connection properties
     * @param theConstraint -  constraint that we are allocating
     * @param constraintState - running state data for the constraint
     * @param allocationSize - size of new allocation
     * @param updateRetries - number of retries to execute if our transaction conflicts with another transactor
     *
     * @throws - SystemException - if unable to allocate the offers.
     */

    public void allocateOffers(DataSourceConfig dataSourceConfig, DepConstraint theConstraint,
            ConstraintState constraintState, int allocationSize, int updateRetries) throws SystemException {

                long startTime = System.currentTimeMillis();

                // Try to allocate the offers up to retries times,
                // if we run out of retries, we will throw the exception
                int retries = updateRetries;
                try {
                    while (true) {
                        Connection conn = null;
                        try {
                            conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
                            conn.setAutoCommit(true);
                            try {
                                allocateOffers(dataSourceConfig, conn, theConstraint, constraintState, allocationSize);
                            } catch(ConstraintConcurrencyException e) {
                                // The retry count is decremented before testing, so updateRetries
                                // of 1 means a single attempt; 0 or a negative value never reaches
                                // zero here and the loop keeps retrying until the update succeeds
                                // or another error occurs.
                                if (--retries == 0)
                                    throw e;
                                // go around the retry loop again
                                continue;
                            }
                            // if we got here, no exception was thrown, so break out of the retry loop
                            break;
                        } catch (Exception e) {
                            // This catch also receives the ConstraintConcurrencyException rethrown
                            // when retries run out, so callers see every failure, including
                            // exhausted retries, as a DataAccessException.
                            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] {e.getLocalizedMessage()}, e);
                        } finally {
                            DataSourceUtil.closeConnection(conn, true);
                        }
                    }
                } finally {
                    APIDetailStatsBean.getInstance().logMetrics(
                        "constraint-allocateOffers", MonitoringStatElementType.CounterExecTimeAndSize,
                        (System.currentTimeMillis() - startTime), (updateRetries - retries + 1));
                }
            }

    /**
     * Complement of allocate, reduces the current count in the DB in an atomic way
     *
     * @param dataSourceConfig - the data source config to connect to
     * @param constraint - the constraint for which we are doing a de-allocation
     * @param constraintState - memory state of the constraint, will be updated
     * @param deallocationSize - the amount to deallocate
     * @param updateRetries - number of retries due to concurrency inside the DB
     */

    public void deallocateOffers(DataSourceConfig dataSourceConfig, DepConstraint constraint,
            ConstraintState constraintState, int deallocationSize, int updateRetries) throws SystemException {

                // Try to deallocate the offers up to retries times,
                // if we run out of retries, we will throw the exception
                int retries = updateRetries;
                while (true) {
                    Connection conn = null;
                    try {
                        conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
                        // Unlike allocation, autocommit is not set explicitly here, so the
                        // connection's default commit mode applies to the update.
                        try {
                            deallocateOffers(dataSourceConfig, conn, constraint, constraintState, deallocationSize);
                        } catch(ConstraintConcurrencyException e) {
                            // Same retry rule as allocation: a value of 0 or less never stops the
                            // loop on conflicts.
                            if (--retries == 0)
                                throw e;
                            // go around the retry loop again
                            continue;
                        }
                        // if we got here, no exception was thrown, so break out of the retry loop
                        break;
                    } catch (Exception e) {
                        throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] {e.getLocalizedMessage()},e);
                    } finally {
                        DataSourceUtil.closeConnection(conn, true);
                    }
                }
            }

    /**
     * Get Current time.
     *
     * @param conn - The connecting to connect to the datasource
     * @return Timestamp - current time in timestamp format
     * @throws SQLException if a SQLException happens
     */
    private Timestamp getTimeStamp(Connection conn, String dbType) throws SQLException {

        PreparedStatement stmt = null;
        Timestamp timeStamp = null;
        try {
            // Get the Current Time from the DB
            if(SQL_GET_TIMESTAMP == null){
                SQL_GET_TIMESTAMP = DBCommands.getCurrentTimeQuery(dbType);
            }
            stmt = conn.prepareStatement(SQL_GET_TIMESTAMP);
            ResultSet rs = stmt.executeQuery();
            // If the query returns several rows the last one wins; if it returns none the method
            // returns null and that null is written as logTime.
            while(rs.next())
                timeStamp = rs.getTimestamp(1);

        } finally {
            DataSourceUtil.closeStatement(stmt);
        }
        return timeStamp;

    }

    /**
     * Helper exception for allocate offers with retries.
     */
    private static  class ConstraintConcurrencyException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Internal helper to reduce the offer count of a constraint in the DB
     * @param dataSourceConfig - data Source config for the DB
     * @param conn - connection
     * @param constraint - constraint object
     * @param constraintState - constraint state object
     * @param sizeOfdeAllocation - the amount to deallocate
     * @throws SQLException - if a SQLException happens
     */
    private void deallocateOffers(DataSourceConfig dataSourceConfig, Connection conn, DepConstraint constraint, ConstraintState constraintState, int sizeOfdeAllocation) throws SQLException, ConstraintConcurrencyException {
        PreparedStatement stmt = null;
        try {
            boolean doInsert = false;
            // First, get the Current Time from the DB
            Timestamp logTime = getTimeStamp(conn, dataSourceConfig.getDbType());

            stmt = conn.prepareStatement(SQL_SELECT_OFFER_COUNT);
            stmt.setLong(1, constraint.getId());
            ResultSet rs = stmt.executeQuery();
            // -1 marks that no row was read, since a stored count is never negative through these
            // methods.
            int currentOfferCount = -1;
            while (rs.next())
                currentOfferCount = rs.getInt(1);
            if (currentOfferCount == -1) {
                // If there is no entry in the table, we can't deallocate anything.
                currentOfferCount = 0;
                doInsert = true;
            }

            // The count never goes below zero, e.g. current 3 and deallocation 5 gives 0.
            int newCurrentCount = Math.max(currentOfferCount - sizeOfdeAllocation, 0);
            DataSourceUtil.closeStatement(stmt);

            // don't do an update when currentofferCount is 0
            if(!doInsert && currentOfferCount > 0){
                stmt = conn.prepareStatement(SQL_UPDATE_OFFER_COUNT);
                stmt.setLong(1, newCurrentCount);
                stmt.setTimestamp(2, logTime);
                stmt.setLong(3, constraint.getId());
                stmt.setLong(4, currentOfferCount);

                int rows = stmt.executeUpdate();
                if (rows != 1) {
                    throw new ConstraintConcurrencyException();
                }
            }

            // After any deallocation this instance keeps no offers in hand, regardless of the size
            // deallocated.
            constraintState.setNumberOfAvailableOffersLeftForThisInstance(0);
            constraintState.setCurrentCount(newCurrentCount);

        } finally {
            DataSourceUtil.closeStatement(stmt);
        }
    }

    /**
     * Internal helper to increase the offer count of a constraint in the DB
     * @param dataSourceConfig - data source config for this constraint
     * @param conn - connection
     * @param constraint - constraint object
     * @param constraintState - constraint state object
     * @param sizeOfAllocation - the amount to allocate
     * @throws SQLException - if a SQLException happens.
     */
    private void allocateOffers(DataSourceConfig dataSourceConfig, Connection conn, DepConstraint constraint, ConstraintState constraintState, int sizeOfAllocation) throws SQLException, ConstraintConcurrencyException {
        PreparedStatement stmt = null;
        try {
            boolean doInsert = false;
            // First, get the Current Time from the DB
            Timestamp logTime = getTimeStamp(conn, dataSourceConfig.getDbType());

            stmt = conn.prepareStatement(SQL_SELECT_OFFER_COUNT);
            stmt.setLong(1, constraint.getId());
            ResultSet rs = stmt.executeQuery();
            int currentOfferCount = -1;
            while (rs.next())
                currentOfferCount = rs.getInt(1);
            if (currentOfferCount == -1) {
                currentOfferCount = 0;
                doInsert = true;
            }

            // Compute the actual allocation as max(0, min(allocationSize, maxOffers - currentOfferCount))
            int actualAllocation = Math.max(
                    0,
                    Math.min(
                            sizeOfAllocation,
                            (constraint.getMaxOffers() == null ? Integer.MAX_VALUE
                                    : constraint.getMaxOffers().intValue())
                                    - currentOfferCount));
            int newCurrentCount = currentOfferCount + actualAllocation;

            DataSourceUtil.closeStatement(stmt);
            if (doInsert) {
                // The insert is not guarded by a count check, so two instances inserting the first
                // row for the same constraint are not detected here as a concurrency conflict; the
                // synchronized helper only serializes inserts made through this object.
                addNewRow(conn,constraint.getId(), constraint.getInteractChannel().getId(), logTime, newCurrentCount);
            } else {
                stmt = conn.prepareStatement(SQL_UPDATE_OFFER_COUNT);
                stmt.setLong(1, newCurrentCount);
                stmt.setTimestamp(2, logTime);
                stmt.setLong(3, constraint.getId());
                stmt.setLong(4, currentOfferCount);

                // Exactly one row must change; any other result means the read count is stale and
                // the whole read-compute-update step is redone with a fresh read.
                int rows = stmt.executeUpdate();
                if (rows != 1) {
                    throw new ConstraintConcurrencyException();
                }
            }

            // The instance is handed only what it actually obtained, which may be 0 when the
            // constraint is already at its maximum.
            constraintState.setNumberOfAvailableOffersLeftForThisInstance(actualAllocation);
            constraintState.setCurrentCount(newCurrentCount);

        } finally {
            DataSourceUtil.closeStatement(stmt);
        }
    }

    /**
     * Private helper to add a row of data to the database.
     * Synchronized so that inserts through this instance do not run concurrently.
     *
     * @param conn - connection
     * @param constraintID - constraint ID
     * @param icID - ic id
     * @param logTime - log time
     * @param currentOfferCount - current Offer Count
     * @throws SQLException if a SQLException happens
     */
    private synchronized void addNewRow(Connection conn, long constraintID, long icID, Timestamp logTime, int currentOfferCount) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(SQL_INSERT_OFFER_COUNT);
            stmt.setLong(1, constraintID);
            stmt.setLong(2, icID);
            stmt.setTimestamp(3, logTime);
            stmt.setInt(4, currentOfferCount);
            stmt.executeUpdate();
        } finally {
            DataSourceUtil.closeStatement(stmt);
        }
    }


    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.IConstraintDAO#cleanupStateTable(com.pridaria.interact.dao.DataSourceConfig)
     */
    public void cleanupStateTable(DataSourceConfig dataSrcConfig) {
        PreparedStatement stmt = null;
        Connection conn = null;
        // Removes every row for all interaction channels; errors are only logged.
        String sql = "delete from " + TableNameConstants.getSchemaName()  + TABLE_NAME;
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();
        } catch (Exception e){
            logger.error("while trying to delete all rows from UACI_OfferCount table:" + sql,e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.IConstraintDAO#verifyConstraintExistInStateTable(com.pridaria.interact.dao.DataSourceConfig, long)
     */
    public boolean verifyConstraintExistInStateTable(DataSourceConfig dataSrcConfig, long constraintId) {
        PreparedStatement stmt = null;
        Connection conn = null;
        boolean result = false;
        String sql = "select * from " + TableNameConstants.getSchemaName()  + TABLE_NAME + " where ConstraintId=" + constraintId;
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            // Returns false both when no row exists and when the query fails.
            result = rs.next();
        } catch (Exception e){
            logger.error("while trying to select count(*) from UACI_OfferCount table:" + sql,e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.IConstraintDAO#getCurrentOfferCount(com.pridaria.interact.dao.DataSourceConfig, long)
     */
    public int getCurrentOfferCount(DataSourceConfig dataSrcConfig, long constraintID) {
        PreparedStatement stmt = null;
        Connection conn = null;
        int result = 0;
        String sql = "select currentOfferCount from " + TableNameConstants.getSchemaName()  + TABLE_NAME + " where constraintID = ?";
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, constraintID);
            ResultSet rs = stmt.executeQuery();
            // A missing row and a query failure both yield 0, the same value as a stored count of
            // zero.
            if(rs.next()){
                result = rs.getInt(1);
            }
        }catch (Exception e){
            logger.error("while trying to get currentOfferCount from UACI_OfferCount table:" + sql,e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
        return result;
    }



    /* (non-Javadoc)
     * @see com.pridaria.interact.dao.IConstraintDAO#purgeUnwantedStuffFromDB(com.pridaria.interact.dao.DataSourceConfig, java.util.Set, long, java.util.Date)
     */
    public void purgeUnwantedStuffFromDB(DataSourceConfig dataSrcConfig, Set<Long> currentConstraintIDs, long icid,
            Date icDeploymentTime) {

        PreparedStatement stmt = null;
        Connection conn = null;
        String sql = null;
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            // Autocommit is turned off so the table lock taken next is held until the commit or
            // rollback at the end, keeping concurrent purges from interleaving.
            conn.setAutoCommit(false);
            sql = DBCommands.getLockQuery(dataSrcConfig.getDbType(), LOCK_TABLE);
            stmt = conn.prepareStatement(sql);
            stmt.execute();
            stmt.close();

            sql = SQL_SELECT_ALL_BY_IC;
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, icid );
            ResultSet rs = stmt.executeQuery();
            List<OfferCountRecord> obsoleteRecords = new ArrayList<OfferCountRecord>();
            int numberOfRowsQueriedFromDB = 0;
            int numberOfObsoleteRows = 0;
            while(rs.next()){
                numberOfRowsQueriedFromDB++;
                long constraintID = rs.getLong(1);
                Timestamp logTime = rs.getTimestamp(2);
                // A row is purged only if its constraint is no longer deployed and it was last
                // written before this deployment, so rows touched after deployment are kept even
                // for removed constraints.
                if(!currentConstraintIDs.contains(constraintID) && logTime.getTime() < icDeploymentTime.getTime()){
                    OfferCountRecord record = new OfferCountRecord();
                    record.setConstraintID(rs.getLong(1));
                    record.setLogTime(logTime);
                    obsoleteRecords.add(record);
                    numberOfObsoleteRows++;
                }
            }
            if(logger.isDebugEnabled()){
                logger.debug("found this many records from uaci_offercount:" + numberOfRowsQueriedFromDB + ":purging this many records:" + numberOfObsoleteRows);
            }
            stmt.close();
            sql = SQL_DELETE_OLD_ENTRIES;
            stmt = conn.prepareStatement(sql);
            // Deletes match on both constraint ID and log time, so a row updated after it was
            // selected no longer matches and survives the purge.
            for(OfferCountRecord obsoleteRecord : obsoleteRecords){
                stmt.setLong(1, obsoleteRecord.getConstraintID());
                stmt.setTimestamp(2, obsoleteRecord.getLogTime());
                stmt.addBatch();
            }

            // An empty list still executes an empty batch and then commits, which releases the
            // lock.
            QueryUtil.executeBatch(stmt, logger);
            conn.commit();
        }catch (Exception e){
            if(conn != null){
                try{
                    conn.rollback();
                }catch (SQLException se){
                    logger.error("while trying to rollback",se);
                }
            }
            logger.error("While calling purgeUnwantedStuff from DB:" + sql,e);
        } finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }

    }

}
