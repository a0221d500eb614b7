package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.dao.ILoaderDAO;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.dao.TableNameConstants;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.runtime.IDsByTypeManager;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.BaseDataCache;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.response.IResponseData;
import com.pridaria.interact.util.LRUMap;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Data Access Object (DAO) methods for storing responses in Response Hist. 
 * 
 */
public class ResponseDataDAOJdbcImpl extends BaseHistDAOJdbcImpl implements ILoggingDAO, ILoaderDAO {
    /**
     * static access to tableInfo map for history tables
     */
    private static final LRUMap<BaseDataCache.DataCacheKey, TableInfo> tableInfoMap = new LRUMap<BaseDataCache.DataCacheKey, TableInfo>(10);

    protected static final String SERVICE_NAME = "Response History Service";

    /**
     * Sets up the data structures the DAO requires.
     * 
     * @param dataSrcConfig
     *            the data source configuration for the datasource requested
     * @throws DataAccessException
     *             if there's a problem gathering metadata for consumer
     * @throws SystemException
     */
    @Override
    public void initialize(DataSourceConfig dataSrcConfig) throws SystemException, DataAccessException {
        // These columns are filled by persistData itself and are kept out of the user-defined
        // column set.
        String[] systemDefinedColNames = { "SeqNum", "TreatmentCode", "ResponseDate", "ResponseType", "Mark", "ResponseTypeCode", "RTSelectionMethod" };
        createTableInfoMap(dataSrcConfig, "SeqNum", systemDefinedColNames);

    }

    /**
     * Persists the consumable message data collection to a datastore.
     * 
     * @param dataSrcConfig
     *            The datasource for this persistence request.
     * @param msgDataList
     *            the list of consumable message data to be persisted.
     * @throws DataAccessException
     *             if there's a problem persisting the consumable message data.
     */
    @Override
    public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> msgDataList) throws DataAccessException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            // ask for enough keys for all elements
            long seqNum = IDsByTypeManager.getInstance().getNextBulkIDs(IIDsByTypeDAO.IDType.RESPONSE_HISTORY, msgDataList.size());
            conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
            // All batches for every audience level commit together or roll back together in the
            // catch block.
            conn.setAutoCommit(false);
            String curAudienceLevel = null;
            TableInfo tableInfo = null;
            String sql = null;

            // need to batch each type of audience level separately
            for (IConsumableMessageData msgData : msgDataList) {
                IResponseData data = (IResponseData) msgData;

                // start new batch if we haven't yet or if the audience level changes
                if (stmt == null || data.compareAudienceLevels(data.getAudienceId().getAudienceLevel(), curAudienceLevel) != 0) {
                    // Flushes and closes the previous level's batch before its statement variable
                    // is replaced.
                    if (stmt != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Sending response history batch for audience level: " + curAudienceLevel);
                        }
                        QueryUtil.executeBatch(stmt, logger);
                        DataSourceUtil.closeStatement(stmt);
                        stmt = null;
                    }

                    curAudienceLevel = data.getAudienceId().getAudienceLevel();
                    if (logger.isDebugEnabled()) {
                        logger.debug("New audience level for response history: " + curAudienceLevel);
                    }

                    tableInfo = getTableInfo(data.getAudienceId().getAudienceLevel(), data.getAudienceId().getComponentNames());
                    // When tableInfo is null, stmt stays null; the null check below skips the record
                    // before stmt is used.
                    if (tableInfo != null) { // could be null if no table is found for the audience level
                        Set<ColumnInfo> userColumns = tableInfo.getUserDefinedCols();
                        // Column order here must match the parameter order below: six fixed
                        // columns, then the user-defined columns, then the audience id columns.
                        // getAudienceIDColNames starts with ", ", so it joins onto the previous
                        // name directly.
                        sql = "INSERT INTO " + tableInfo.getTableName() + " (SeqNum, TreatmentCode, ResponseDate, " + "ResponseType, ResponseTypeCode, RTSelectionMethod" + concatenateColumnNamesForSQL(userColumns)
                                + tableInfo.getAudienceIDColNames() + ") VALUES " + "(?,?,?,?,?,?" + StringUtils.repeat(",?", userColumns.size()) + StringUtils.repeat(",?", tableInfo.getAudienceIDColsSize()) + ")";
                        stmt = conn.prepareStatement(sql);
                    }
                }

                if (tableInfo == null) {
                    logger.error("No table info for audience level '" + curAudienceLevel + "' so not writing response data: " + data);
                    continue;
                }

                // add a batch of the data to the current prepared statement
                if (logger.isDebugEnabled()) {
                    logger.debug("Batching response history record: " + data + "\n\tusing SQL: " + sql);
                }

                stmt.setLong(1, seqNum);
                stmt.setString(2, data.getTreatmentCode());
                stmt.setTimestamp(3, new Timestamp(data.getResponseDate().getTime()));
                stmt.setInt(4, data.getResponseType());
                stmt.setString(5, data.getResponseTypeCode());
                stmt.setInt(6, data.getSelectionMethod());

                // User-defined values start at parameter 7, after the six fixed ones, and the
                // helper returns the next free index for the audience id values.
                int nextIdx = addUserDefinedVars(stmt, 7, tableInfo.getUserDefinedCols(), data.getUserDefinedVars());
                nextIdx = addAudienceID(stmt, nextIdx, tableInfo.getAudienceIDCols(), data.getAudienceId());

                stmt.addBatch();

                seqNum++;
            }

            // send the final batch if we have one outstanding
            if (logger.isDebugEnabled()) {
                logger.debug("Sending final response history batch for audience level: " + curAudienceLevel);
            }

            // Sends the last level's batch, which the loop never flushes itself.
            if (stmt != null) {
                QueryUtil.executeBatch(stmt, logger);
            }
            conn.commit();
        }
        catch (Exception e) {
            // Any failure, including one from an earlier level's batch, undoes every row written
            // in this call.
            DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /**
     * @return the name of the configured response history table name for the specified audience level
     */
    @Override
    protected String getConfigdTableName(ProfileForAudienceBean config) {
        return config.getResponseHistoryTable();
    }

    /**
     * @return null (no subtable needed for response data)
     */
    @Override
    protected String getConfigdSubTableName(ProfileForAudienceBean config) {
        // Response history has no subtable.
        return null;
    }

    /**
     * Updates the mapping table to use the new response tables
     */
    @Override
    protected void updateConfigdTableNamesInDB(Connection conn, String audienceLevel, String tableName, String subTableName) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating response data table names for audience level: " + audienceLevel + ", response table: " + tableName);
        }

        PreparedStatement stmt = null;
        try {
            String sql = "UPDATE " + TableNameConstants.getAudMapTableName() + " SET RHStagingTable = ? WHERE AudienceLevel = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tableName);
            stmt.setString(2, audienceLevel);
            // The insert below runs when anything other than exactly one row was updated,
            // including when several rows matched.
            int result = stmt.executeUpdate();

            // if that failed to update a row, we'll have to *insert* a new row
            if (result != 1) {
                // close old statement
                DataSourceUtil.closeStatement(stmt);

                // Only the response table is known here, so the contact history columns are filled
                // with 'unknown'.
                sql = "INSERT INTO " + TableNameConstants.getAudMapTableName() + " (AudienceLevel, RHStagingTable, CHStagingTable, CHOfferAttribTable) " + "VALUES (?,?,'unknown','unknown')";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, audienceLevel);
                stmt.setString(2, tableName);
                stmt.executeUpdate();
            }
        }
        finally {
            DataSourceUtil.closeStatement(stmt);
        }
    }

    /**
     * Sets the response history logging flag in the services configuration.
     */
    @Override
    protected void setEnableLog(BooleanValue booleanValue) {
        ConfigurationManager.getInstance().getServicesBean().setEnableResponseHistLog(booleanValue);
    }

    /**
     * @see com.pridaria.interact.dao.jdbc.BaseHistDAOJdbcImpl#getServiceName()
     */
    @Override
    protected String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Retrieve the history table and column information to be used during the persist operation.
     * 
     * @param dataSrcConfig
     *            the data source configuration to use for access to any metadata needed.
     * @param data
     *            the specific instance of consumable message data to retrieve information for.
     * @return TableInfo for the specific data. (may be shared)
     */
    @Override
    public TableInfo getTableInfo(DataSourceConfig dataSrcConfig, IConsumableMessageData data) {
        IResponseData responseData = (IResponseData) data;
        return getTableInfo(responseData.getAudienceId().getAudienceLevel(), responseData.getAudienceId().getComponentNames());
    }

    /**
     * Returns the first of the specified number of next available PK IDs from the source.
     * 
     * @param dataSrcConfig
     *            The data source configuration for the DBMS holding the PK sequence.
     * @param numberOfIDs
     *            The number of IDs to return
     * @return the first of the specified number of PK IDs.
     * @throws SystemException
     */
    @Override
    public long getNextPKID(DataSourceConfig dataSrcConfig, int numberOfIDs) throws SystemException {
        return IDsByTypeManager.getInstance().getNextBulkIDs(IIDsByTypeDAO.IDType.RESPONSE_HISTORY, numberOfIDs);
    }

    /**
     * Check to see if response history logging is enabled for an audience level.
     */
    @Override
    protected boolean isFeatureEnabledForThisAudienceLevel(String audienceLevel) {
        return ServicesManager.isResponseHistLogEnabled(audienceLevel);
    }

    /**
     * @return the shared table info cache for response history tables
     */
    @Override
    protected LRUMap<BaseDataCache.DataCacheKey, TableInfo> getTableInfoMap() {
        return tableInfoMap;
    }
}
