/*
 * Writes cross-session response records into per-audience-level history tables with JDBC batches
 * inside one transaction. initialize registers the system-defined columns, and getTableInfo then
 * supplies each level's table name, user-defined columns and audience ID columns. persistData
 * walks the records in order, opening a new prepared INSERT whenever the audience level changes
 * and flushing the previous batch first. Table info is held in a static LRU map shared by every
 * instance and exposed through getTableInfoMap, while the small overrides at the end supply this
 * service's table name, log flag and feature check.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.BaseDataCache;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.xsessionresponse.IXSessionResponseData;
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
 * This data access object class uses raw jdbc to perform a persist operation.
 *
 */
public class XSessionResponseDataDAOJdbcImpl extends BaseHistDAOJdbcImpl implements ILoggingDAO {

	/**
	 * Static, so one cache of at most 10 entries serves all instances of this DAO.
	 */
	private static final LRUMap<BaseDataCache.DataCacheKey, TableInfo> tableInfoMap = new LRUMap<BaseDataCache.DataCacheKey, TableInfo>(10);
	
	protected static final String SERVICE_NAME = "Cross Session Response History Service";

	
	@Override
	public void initialize(DataSourceConfig dataSrcConfig) throws SystemException, DataAccessException {
		// The INSERT below names seven of these columns and leaves SeqNumber and Mark out of its
		// column list.
		String [] systemDefinedColNames = { "SeqNumber", "TrackingCode", "TrackingCodeType", "OfferID", "ResponseDate", "ResponseType", "ICID", "ResponseTypeCode", "Mark" };
		createTableInfoMap(dataSrcConfig, "SeqNumber", systemDefinedColNames);
	}

	@Override
	public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> msgDataList) throws DataAccessException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
			// Autocommit is off so every batch in this call is committed together or rolled back
			// together.
			conn.setAutoCommit(false);

			String curAudienceLevel = null;
			TableInfo tableInfo = null;
			String sql = null;
			for (IConsumableMessageData msgData : msgDataList) {
				// changing audience level determines when the history table definition will need to change
				IXSessionResponseData data = (IXSessionResponseData) msgData;
				// Batches group only consecutive records of one level, so levels A, B, A give
				// three batches. While stmt is null, including after a level with no table info,
				// every record comes back here and looks up table info again.
				if (stmt == null || data.compareAudienceLevels(data.getAudienceId().getAudienceLevel(), curAudienceLevel) != 0) {
					if (stmt != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Sending cross session response history batch for audience level: " + curAudienceLevel);
						}
	
						// The previous level's batch is sent before its statement is closed, since
						// its SQL targets a different table.
						QueryUtil.executeBatch(stmt, logger);
						DataSourceUtil.closeStatement(stmt);
						stmt = null;
					}
					curAudienceLevel = data.getAudienceId().getAudienceLevel();
					if (logger.isDebugEnabled()) {
						logger.debug("New audience level for cross session response history: " + curAudienceLevel);
					}
					tableInfo = getTableInfo(data.getAudienceId().getAudienceLevel(), data.getAudienceId().getComponentNames());
					// When no table info is found, stmt is left null; the tableInfo check below
					// keeps later records from binding to it.
					if (tableInfo != null) {
						Set<ColumnInfo> userColumns = tableInfo.getUserDefinedCols();
						// Placeholders are seven fixed, one per user-defined column and one per
						// audience ID column; for example, two user columns and one ID column give
						// ten.
						sql = "INSERT INTO " + tableInfo.getTableName() + " ("
								+ "TrackingCode, TrackingCodeType, OfferID, ResponseDate, ResponseType, "
								+ "ResponseTypeCode, ICID" + concatenateColumnNamesForSQL(userColumns)
								+ tableInfo.getAudienceIDColNames() + ") VALUES (?,?,?,?,?,?,?"
								+ StringUtils.repeat(",?", userColumns.size())
								+ StringUtils.repeat(",?", tableInfo.getAudienceIDColsSize()) + ")";
						stmt = conn.prepareStatement(sql);
					}
				}
				if (tableInfo == null) {
					logger.error("No table info for audience level '" + curAudienceLevel + "' so not writing cross session response data: " + data);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Batching cross session response history record: " + data
							+ "\n\tusing SQL: " + sql);
					}
					// Bind order must match the column list: the seven fixed values take indexes 1
					// to 7, then each helper returns the next free index.
					stmt.setString(1, data.getTrackingCode());
					stmt.setInt(2, data.getTrackingCodeType());
					stmt.setLong(3, data.getOfferId());
					// A null response date throws here, and the catch below rolls back the whole
					// transaction.
					stmt.setTimestamp(4, new Timestamp(data.getResponseDate().getTime()));
					stmt.setInt(5, data.getResponseType());
					stmt.setString(6, data.getResponseTypeCode());
					stmt.setLong(7, data.getInteractiveChannelId());
					int nextIdx = addUserDefinedVars(stmt, 8, tableInfo.getUserDefinedCols(), data.getUserDefinedVars());
					nextIdx = addAudienceID(stmt, nextIdx, tableInfo.getAudienceIDCols(), data.getAudienceId());

					stmt.addBatch();
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Sending final cross session response history batch for audience level: " + curAudienceLevel);
			}
			// The last batch is sent here because the loop only sends a batch when the audience
			// level changes. An empty list, or a last level without table info, leaves stmt null.
			if (stmt != null) {
				QueryUtil.executeBatch(stmt, logger);
			}
			conn.commit();
		} catch (Exception e) {
			// Any failure, including a record that is not IXSessionResponseData, discards every
			// batch already sent in this call.
			DataSourceUtil.rollback(conn);

			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
		} finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	@Override
	protected String getConfigdTableName(ProfileForAudienceBean config) {
		return config.getXSessionResponseTable();
	}

	@Override
	protected String getConfigdSubTableName(ProfileForAudienceBean config) {
		// No sub-table is configured for this history.
		return null;
	}

	@Override
	protected void updateConfigdTableNamesInDB(
			Connection conn, String audienceLevel,
			String tableName, String subTableName) throws SQLException {
		// Nothing to update for cross session response history
	}

	@Override
	protected void setEnableLog(BooleanValue booleanValue) {
		// Stores the flag in the shared services configuration bean, not on this DAO.
		ConfigurationManager.getInstance().getServicesBean().setEnableXSessionResponseHandlingLog(booleanValue);
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected boolean isFeatureEnabledForThisAudienceLevel(String audienceLevel) {
		return ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel);
	}

	@Override
	protected LRUMap<BaseDataCache.DataCacheKey, TableInfo> getTableInfoMap() {
		return tableInfoMap;
	}
}
