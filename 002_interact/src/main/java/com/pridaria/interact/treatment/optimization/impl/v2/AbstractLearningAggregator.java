package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.dbspecific.DBCommands;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;
import com.pridaria.interact.treatment.optimization.v2.ILearningPredictivityUpdater;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public abstract class AbstractLearningAggregator {

    /** The logger instance. */
    private static final InteractLogger _logger = InteractLogger.getLogger(AbstractLearningAggregator.class);

    /**
     * Read once at class load from a JVM system property, so changing it later has no effect until
     * restart.
     */
    private static final boolean disableAggregatorThread = Boolean.getBoolean("com.pridaria.interact.learning.disableAggregator");

    @Resource
    protected LearningConfigurationManager learningConfigManager;

    @Resource
    protected LearningCacheManager learningCacheManager;

    @Resource
    protected LearningAttributeValueManager attributeValueManager;

    @Resource
    protected ILearningPredictivityUpdater predictivityUpdater;

    protected LearningAggregation mbean = new LearningAggregation();

    /**
     * Perform the initialization of the tool
     *
     */
    public abstract void initialize();

    /**
     * Do clean-up and shutdown
     *
     */
    public abstract void shutdown();

    /**
     * The main functionality of the learning aggregator. To perform the
     * background aggregation of the transaction data to the summary data
     *
     * @param force
     *            - whether it is a mandatory aggregation
     */
    public abstract void aggregateLearningStats(boolean force) throws Exception;

    /**
     * Is the scheduled aggregation enabled ?
     *
     * @return the flag to indicate whether it is scheduled aggregation
     */
    protected boolean isAggregationEnabled() {
        return (!disableAggregatorThread);
    }

    public void setTimesAndRate(final Timestamp currentTime, final Timestamp lastAggrTime, final Double newCountAgingRate) {

    }

    /**
     * This method returns the maximum time span defined in the learning config
     * of iManager.
     *
     * @param paramName
     *            : the paramName will be either MaxLogDataTimeSpan or
     *            MaxTotalTimeSpan
     * @return int the actual maximum value
     */
    protected int getProcessingLimit(final String paramName) {

        // Returns 0 when the parameter is missing or not an integer, because the parse error is
        // ignored.
        final String maxLogTimeSpanStr = ConfigurationManager.getInstance().getLearningBean().getParameter(paramName);
        int maxLogTimeSpan = 0;

        try {
            maxLogTimeSpan = Integer.parseInt(maxLogTimeSpanStr);
        } catch (final Exception e) {
            // we might land up here if the property could not be set
        }

        return maxLogTimeSpan;
    }

    /**
     * Return the statistics data for the learning aggregator
     *
     * @return the statistics data for the learning aggregator
     */
    public LearningAggregation getMBean() {
        return this.mbean;
    }

    /**
     * Helper method for logging performance metrics.
     *
     * @param msg
     *            - the log message
     * @param startTS
     *            - the start timestamp
     */
    protected final void logPerformanceData(final String msg, final long startTS) {

        LearningAggregation.logPerformanceData(msg, startTS);
    }

    /**
     * Return the appropriate Aggregation query
     *
     * @param key
     *            Query Key
     * @param paramMap
     *            Key values used for the query pulling up
     * @return String Query
     */
    public final String getQuery(final String key, final Pair<String, String>... paramMap) {

        final String schema = this.learningCacheManager.getLearningConfig().getSchemaName();
        final String sql = this.learningCacheManager.getLearningQueryManager().getQuery(schema, key, paramMap).getQuery();

        if (_logger.isTraceEnabled()) {
            _logger.trace("Use the SQL for <" + key + ">:\n" + sql);
        }
        return sql;
    }

    /**
     * This method opens and returns a new connection, sets autocommit to
     * false(To enable control on the transactions)
     *
     * @return - JDBC connection
     */
    public Connection getConnection() throws Exception {

        if (_logger.isTraceEnabled()) {
            final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            final StringBuilder msg = new StringBuilder();
            // Index 0 is getStackTrace and index 1 is this method, so starting at 2 logs up to
            // three caller frames.
            for (int idx = 2; idx < Math.min(5, stElements.length); idx++) {
                msg.append("\n\t").append(stElements[idx].getClassName()).append(".").append(stElements[idx].getMethodName()).append(":")
                        .append(stElements[idx].getLineNumber());
            }
            _logger.trace("Opening connection for " + msg.toString());
        }

        final Connection connection = DataSourceUtil.getConnection(this.learningCacheManager.getDataSourceName());
        connection.setAutoCommit(false);

        if (_logger.isTraceEnabled()) {
            _logger.trace("Opened connection " + System.identityHashCode(connection));
        }

        return connection;
    }

    /**
     * This method closes a provided connection
     *
     * @param conn
     *            JDBC connection
     * @param commit
     *            flag to indicate if commit is required
     */
    public void closeConnection(final Connection conn, final boolean commit) throws Exception {

        if (conn == null) {
            return;
        }

        if (_logger.isTraceEnabled()) {
            final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            final StringBuilder msg = new StringBuilder();
            for (int idx = 2; idx < Math.min(5, stElements.length); idx++) {
                msg.append("\n\t").append(stElements[idx].getClassName()).append(".").append(stElements[idx].getMethodName()).append(":")
                        .append(stElements[idx].getLineNumber());
            }
            _logger.trace("Closing connection " + System.identityHashCode(conn) + msg.toString());
        }

        // Commit or rollback only applies to connections in manual-commit mode. Connections from
        // getConnection always are, and for autocommit connections any work has already been
        // applied.
        if (!conn.getAutoCommit()) {
            if (commit) {
                conn.commit();
            } else {
                conn.rollback();
            }
        }

        conn.close();

        if (_logger.isTraceEnabled()) {
            _logger.trace("Closed connection " + System.identityHashCode(conn));
        }
    }

    /**
     * Reloads the in-memory historical learning data and the dynamic learning
     * attributes
     *
     * @throws Exception
     */
    protected void refreshCache() throws Exception {
        _logger.info("now refreshing memory cache");

        long ts = System.currentTimeMillis();

        // reload historical data
        this.learningConfigManager.refreshHistoricalData();

        logPerformanceData("Refresh in-memory learning summary data", ts);

        // Reload attributes after resetting the history
        ts = System.currentTimeMillis();
        this.attributeValueManager.loadDynamicLearningAttributes();

        // This is to update the Attribute Names AND Value size
        updateAttributeNamesAndValuesSizeControl();

        logPerformanceData("Load dynamic learning attributes", ts);

        // updating the statistics
        this.mbean.setLastRefreshTime(new Date(ts));

        _logger.info("Learning memory cache refreshed");
    }

    /**
     * Reloads the unique attribute names and values into the attribute value
     * manager
     *
     * @throws Exception
     */
    public synchronized void updateAttributeNamesAndValuesSizeControl() throws Exception {

        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("calling updateAttributeNamesAndValuesSizeControl ");
            }

            // Get unique sets of the Attribute name and Values
            this.attributeValueManager.setAttributeNamesAndValues(getAttributeNamesAndValues(null));
        } finally {
            _logger.debug("Completed updateAttributeNamesAndValuesSizeControl");
        }
    }

    /**
     * Query the attribute name and the attribute values from the working table.
     *
     * @param connection
     *            the connection to be reused
     * @return the map with attribute name as the key, and the set of set of the
     *         attribute values as the value part
     * @throws Exception
     */
    protected Map<String, Set<Object>> getAttributeNamesAndValues(final Connection connection) throws Exception {

        // This is to hold unique set of values for the attribute
        final Map<String, Set<Object>> nameValueMap = new HashMap<String, Set<Object>>();

        final String query = getQuery("getOtherVals");
        Connection conn = null;
        try {
            // When a connection is passed in, the caller keeps ownership and it is not closed
            // here. Otherwise a new one is opened and then rolled back and closed, since this only
            // reads.
            conn = (connection == null ? getConnection() : connection);

            // Get the statement and resultset
            final Statement stmt = conn.createStatement();
            final ResultSet resultSet = stmt.executeQuery(query);

            while (resultSet.next()) {
                final String attrName = resultSet.getString(1);
                final String attrValueStr = resultSet.getString(2);
                final int attrType = resultSet.getInt(3);

                final Object attrValue = AttrValue.getObjectFromString(attrValueStr, attrType);

                Set<Object> valuesForName = nameValueMap.get(attrName);

                if (valuesForName == null) {
                    valuesForName = new HashSet<Object>();
                    nameValueMap.put(attrName, valuesForName);
                }

                valuesForName.add(attrValue);
            }

        } finally {
            if (connection == null) {
                closeConnection(conn, false);
            }
        }

        return nameValueMap;
    }

    /**
     * release the lock for the aggregation. The status field stores the state
     * of current aggregation
     *
     * @param connection
     *            the connection to be reused
     * @param recordsAggregated
     * @param aggregationDuration
     * @param status
     *            - the status of current aggregation
     */
    protected void releaseLock(final Connection connection, final LockInformation lockInfo, final Timestamp lastAggregationEndTime,
            final AggregationStatus status, final long recordsAggregated, final long aggregationDuration) throws Exception {

        // query to Retrieve the lock
        final String sqlUpdate = getQuery("releaseLock");

        _logger.debug("Releasing the lock to status " + status + " which was acquired at " + lockInfo.getCurrentTime() + " using sql "
                + sqlUpdate);

        Connection conn = null;
        try {
            conn = (connection == null ? getConnection() : connection);

            int recordsUpdated = updateLck(conn, lockInfo.getVersion(), status, recordsAggregated, aggregationDuration, sqlUpdate);

            // No row matched the version, meaning the lock row changed after getLock. The current
            // row is logged, then the status is written anyway through forceReleaseLock, so the
            // table is not left stuck at INPROCESS.
            if (recordsUpdated < 1) {
                final Statement stmtCheck = conn.createStatement();
                final ResultSet rs = stmtCheck.executeQuery("select * from UACI_OfferStatsLck order by LastMergeTimeStamp desc");
                if (rs.next()) {
                    final long lastTxId = rs.getLong("LastTxId");
                    final Timestamp lastAggregationTime = rs.getTimestamp("LastMergeTimeStamp");
                    String prevTableName = rs.getString("PrevTableName");
                    if (rs.wasNull()) {
                        prevTableName = null;
                    }
                    String currentTableName = rs.getString("CurrentTableName");
                    if (rs.wasNull()) {
                        currentTableName = null;
                    }
                    Long recordsAggregatedCheck = rs.getLong("RecordsAggregated");
                    if (rs.wasNull()) {
                        recordsAggregatedCheck = null;
                    }
                    Long aggregationDurationCheck = rs.getLong("AggregationDuration");
                    if (rs.wasNull()) {
                        aggregationDurationCheck = null;
                    }
                    _logger.debug("Current contents in UACI_OfferStatsLck (" + lastTxId + ", " + lastAggregationTime + ", " + prevTableName
                            + ", " + currentTableName + ", " + recordsAggregatedCheck + ", " + aggregationDurationCheck + ")");

                    _logger.info("Forcing update lck table");
                    // A version of -1 makes updateLck skip binding parameter 4, so
                    // forceReleaseLock must take exactly three parameters.
                    recordsUpdated = updateLck(conn, -1, status, recordsAggregated, aggregationDuration, getQuery("forceReleaseLock"));
                } else {
                    _logger.debug("Empty table UACI_OfferStatsLck");
                }
                rs.close();
            }
        } catch (final SQLException ex) {
            _logger.error("Error releasing aggregation lock", ex);
            throw ex;
        } finally {
            if (connection == null) {
                closeConnection(conn, false);
            }
        }
    }

    /**
     * Binds the status id, record count and duration, plus the version when it is 0 or more. It
     * commits on the given connection even if a caller owns that connection.
     */
    private int updateLck(final Connection connection, final long version, final AggregationStatus status, final long recordsAggregated,
            final long aggregationDuration, final String sqlUpdate) throws SQLException {
        final PreparedStatement stmtUpdate = connection.prepareStatement(sqlUpdate);

        stmtUpdate.setLong(1, status.getId());
        stmtUpdate.setLong(2, recordsAggregated);
        stmtUpdate.setLong(3, aggregationDuration);
        if (version >= 0) {
            stmtUpdate.setLong(4, version);
        }

        final int recordsUpdated = stmtUpdate.executeUpdate();

        _logger.debug("Lock released? " + recordsUpdated);

        DataSourceUtil.closeStatement(stmtUpdate);

        connection.commit();
        return recordsUpdated;
    }

    private void acquireLock(final Connection conn) throws Exception {
        final String query = DBCommands.getLockQuery(this.learningCacheManager.getDataSourceType(), "UACI_OfferStatsLck");
        final Statement stmt = conn.createStatement();
        _logger.debug("Waiting to acquire lock");
        _logger.debug("executing: " + query);
        stmt.execute(query);
        _logger.debug("Acquired lock");
    }

    /**
     * Return the current time based on the offer stats tx database current time
     *
     * @return Timestamp for the current time of the DB
     * @throws SQLException
     */
    protected final Timestamp getCurrentTimeInDb(final Connection connection) throws SQLException {

        final String query = DBCommands.getCurrentTimeQuery(this.learningCacheManager.getDataSourceType());

        final Statement statement = connection.createStatement();

        if (_logger.isDebugEnabled()) {
            _logger.debug("Calling query: " + query);
        }

        final ResultSet resultSet = statement.executeQuery(query);
        Timestamp currentTime = null;
        if (resultSet.next()) {
            currentTime = resultSet.getTimestamp(1);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("CurrentTime: " + currentTime);
        }
        return currentTime;
    }

    /**
     * Return the current Database Type
     *
     * @return the current Database Type
     */
    protected final DatabaseType getDatabaseType() {
        return DatabaseType.getDatabaseType(this.learningCacheManager.getDataSourceType());
    }

    /**
     * Retrieve the last aggregation time, and lock the table to prevent
     * multiple RT aggregation
     *
     * @param force
     *            Boolean flag. If true, it will force aggregation (by passing
     *            time check). Otherwise, it will attempt aggregation only if
     *            previous summarization does not fall within the aggregation
     *            window.
     * @param connection
     *            the connection to be reused
     *
     * @return the lock information, or null if no aggregation is to be done
     */
    protected LockInformation getLock(final boolean force, final Connection connection, final boolean switchSynonym) throws Exception {
        LockInformation lockInfo = null;

        // query to Retrieve the lock
        final String sql = getQuery("checkLock");

        Connection conn = null;
        try {
            conn = (connection == null ? getConnection() : connection);

            // The table lock is taken before reading the lock row, so two runtimes cannot both see
            // it as free and both start aggregating.
            acquireLock(conn);

            // Data will be null if no other connections are aggregating at
            // this time
            final PreparedStatement stmtRetrieval = conn.prepareStatement(sql);
            final ResultSet rs = stmtRetrieval.executeQuery();

            boolean aggregationInProcessByOtherRT = false;
            Timestamp lastAggregationTime = null;
            String prevTableName = null;
            String currentTableName = null;
            long recordsAggregated = 0;
            long aggregationDuration = 0;
            long version = 0;

            // An empty lock table leaves every field null or 0, which is then handled as a first
            // run.
            if (rs.next()) {
                final long lastTxId = rs.getLong("LastTxId");
                if (lastTxId == AggregationStatus.INPROCESS.getId()) {
                    aggregationInProcessByOtherRT = true;
                } else {
                    lastAggregationTime = rs.getTimestamp("LastMergeTimeStamp");
                    prevTableName = rs.getString("PrevTableName");
                    if (rs.wasNull()) {
                        prevTableName = null;
                    }
                    currentTableName = rs.getString("CurrentTableName");
                    if (rs.wasNull()) {
                        currentTableName = null;
                    }
                    recordsAggregated = rs.getLong("RecordsAggregated");
                    if (rs.wasNull()) {
                        recordsAggregated = 0;
                    }
                    aggregationDuration = rs.getLong("AggregationDuration");
                    if (rs.wasNull()) {
                        aggregationDuration = 0;
                    }

                    version = rs.getLong("Version");
                    if (rs.wasNull()) {
                        version = 0;
                    }
                }
            }

            rs.close();
            stmtRetrieval.close();

            Timestamp currentTime = null;

            if (_logger.isDebugEnabled()) {
                _logger.debug("Is aggregation in progress by another RT? " + aggregationInProcessByOtherRT);
            }

            if (!aggregationInProcessByOtherRT) {
                currentTime = getCurrentTimeInDb(conn);

                final long frequency = this.learningCacheManager.getAggregationIntervalInMillis();
                boolean performAggregation = true;
                // With no previous aggregation on record, the window is taken as one full interval
                // back from the database time, so the first run covers one interval of data.
                if (lastAggregationTime == null) {
                    lastAggregationTime = new Timestamp(currentTime.getTime() - frequency);

                } else if (!force && (currentTime.getTime() - lastAggregationTime.getTime()) < frequency - 10000L) {
                    performAggregation = false;
                    _logger.info("Aggregation is not required. It was recently performed");
                }

                if (performAggregation) {
                    // create lock information entry
                    boolean firstRun = false;
                    // A missing PrevTableName marks the first run. The lock row must then be
                    // inserted with createLock instead of updated with holdLock, and the two
                    // staging table names start from fixed defaults.
                    if (prevTableName == null) {
                        // first run
                        firstRun = true;
                        prevTableName = "UACI_OfferStatsTx_2";
                        currentTableName = "UACI_OfferStatsTx";
                    }

                    // The synonym is pointed at the table that was previous, so new writes go
                    // there, and the names are swapped. Afterwards prevTableName is the table now
                    // being written and currentTableName is the one to aggregate. DB2 and SQL
                    // Server need a drop and a create, Oracle uses one recreate statement, and
                    // other database types only get the swap.
                    if (switchSynonym) {
                        final Statement stmt = conn.createStatement();
                        final DatabaseType dbType = getDatabaseType();

                        if ((dbType == DatabaseType.DB2) || (dbType == DatabaseType.SQLServer)) {
                            String query = getQuery("dropSynonym");
                            stmt.executeUpdate(query);
                            query = getQuery("createSynonym", new Pair<String, String>("%CUR_OFFER_STATS_TX_TBL%", prevTableName));
                            stmt.executeUpdate(query);
                        } else if (dbType == DatabaseType.Oracle) {
                            final String query = getQuery("recreateSynonym", new Pair<String, String>("%CUR_OFFER_STATS_TX_TBL%", prevTableName));
                            stmt.executeUpdate(query);
                        }

                        final String tmp = prevTableName;
                        prevTableName = currentTableName;
                        currentTableName = tmp;

                        if (_logger.isDebugEnabled()) {
                            _logger.debug("Switching the target of learning staging data to " + prevTableName);
                        }
                    }

                    final String sqlUpdateLck = getQuery(firstRun ? "createLock" : "holdLock");

                    final PreparedStatement stmtUpdateLck = conn.prepareStatement(sqlUpdateLck);

                    // Writing INPROCESS into LastTxId is what makes other runtimes see
                    // aggregationInProcessByOtherRT and back off, until releaseLock overwrites it.
                    stmtUpdateLck.setTimestamp(1, currentTime);
                    stmtUpdateLck.setLong(2, AggregationStatus.INPROCESS.getId());
                    stmtUpdateLck.setString(3, prevTableName);
                    stmtUpdateLck.setString(4, currentTableName);

                    final int recordsUpdated = stmtUpdateLck.executeUpdate();

                    // The stored version is advanced by the number of rows changed here.
                    // releaseLock passes it back so its update only matches if no one else has
                    // changed the row since.
                    lockInfo = new LockInformation(currentTableName, prevTableName, recordsAggregated, aggregationDuration, lastAggregationTime,
                            currentTime, version + recordsUpdated);
                }
            }
            // A caller-supplied connection is left uncommitted for the caller to manage. An own
            // connection is committed here, because closeConnection(conn, false) would otherwise
            // roll the lock back.
            if (connection == null) {
                conn.commit();
            }
        } finally {
            if (connection == null) {
                closeConnection(conn, false);
            }
        }

        return lockInfo;
    }

    /**
     * Enumeration to define the status of aggregation.
     */
    enum AggregationStatus {
        NONE(0), INPROCESS(-1), FAILED(99), SUCCEEDED(1);

        private final int id;

        /**
         * Constructor for A {@link AggregationStatus} object
         *
         * @param id
         */
        AggregationStatus(final int id) {
            this.id = id;
        }

        public int getId() { // For accessing the constant value.
            return this.id;
        }
    }

    /**
     * Class to encapsulate the information of lock.
     */
    static class LockInformation {
        private String activeTableName;
        private String aggregateTableName;
        private long recordsAggregated;
        private long aggregationDuration;
        private Timestamp lastAggregationTime;
        private Timestamp currentTime;
        private long version;

        LockInformation(final String activeTableName, final String aggregateTableName, final long recordsAggregated, final long aggregationDuration,
                final Timestamp lastAggregationTime, final Timestamp currentTime, final long version) {
            this.activeTableName = activeTableName;
            this.aggregateTableName = aggregateTableName;
            this.recordsAggregated = recordsAggregated;
            this.aggregationDuration = aggregationDuration;
            this.lastAggregationTime = lastAggregationTime;
            this.currentTime = currentTime;
            this.version = version;
        }

        public String getActiveTableName() {
            return this.activeTableName;
        }

        public void setActiveTableName(final String activeTableName) {
            this.activeTableName = activeTableName;
        }

        public String getAggregateTableName() {
            return this.aggregateTableName;
        }

        public void setAggregateTableName(final String aggregateTableName) {
            this.aggregateTableName = aggregateTableName;
        }

        public long getRecordsAggregated() {
            return this.recordsAggregated;
        }

        public void setRecordsAggregated(final long recordsAggregated) {
            this.recordsAggregated = recordsAggregated;
        }

        public long getAggregationDuration() {
            return this.aggregationDuration;
        }

        public void setAggregationDuration(final long aggregationDuration) {
            this.aggregationDuration = aggregationDuration;
        }

        public Timestamp getLastAggregationTime() {
            return this.lastAggregationTime;
        }

        public void setLastAggregationTime(final Timestamp lastAggregationTime) {
            this.lastAggregationTime = lastAggregationTime;
        }

        public Timestamp getCurrentTime() {
            return this.currentTime;
        }

        public void setCurrentTime(final Timestamp currentTime) {
            this.currentTime = currentTime;
        }

        public long getVersion() {
            return this.version;
        }

        public void setVersion(final long version) {
            this.version = version;
        }

    }

}
