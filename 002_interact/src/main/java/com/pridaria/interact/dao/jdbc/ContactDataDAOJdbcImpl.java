/*
 * Writes contact history to a JDBC data source: one row per message in a per-audience-level
 * contact table, plus one row per offer attribute in a companion table. persistData reserves a
 * block of contact IDs, opens one connection with auto-commit off, and walks the messages in
 * order. Whenever the audience level changes, it flushes the current pair of insert statements and
 * prepares a new pair. Table layouts come from getTableInfo, which is backed by a static LRU cache
 * that initialize fills through the base class. The remaining overrides give the base class the
 * configured table names, the service name and per-audience-level enablement.
 */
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
import com.pridaria.interact.runtime.OfferAttributeValueTracker;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.BaseDataCache;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.IContactData;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LRUMap;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The DAO for handling the persistence of contact history data
 * in a JDBC data source.
 */
public class ContactDataDAOJdbcImpl extends BaseHistDAOJdbcImpl implements
		ILoggingDAO, ILoaderDAO {

	/**
	 * Static, so every instance shares it; holds at most 10 table layouts keyed by data cache key
	 * and reaches the base class through getTableInfoMap.
	 */
	private static final LRUMap<BaseDataCache.DataCacheKey, TableInfo> tableInfoMap =
		new LRUMap<BaseDataCache.DataCacheKey, TableInfo>(10);
	
	/**
	 * Handed to the base class by initialize together with the key column name ContactID when the
	 * table layouts are built.
	 */
	public static final String[] systemDefinedColNames = new String[] {"ContactID", "TreatmentCode", "CampaignID", "OfferID", "CellID",
		"ContactDate", "ExpirationDateTime", "EffectiveDateTime", "ContactType", "ContactStatusCode", "Mark", "RTSelectionMethod"};
	
	protected static final String SERVICE_NAME = "Contact History Service";
	
	/**
	 * Fills the shared table info cache for this data source, naming ContactID as the key column.
	 */
	public void initialize(DataSourceConfig dataSrcConfig) throws SystemException, DataAccessException {
		createTableInfoMap(dataSrcConfig, "ContactID", systemDefinedColNames);
	}
	

	@Override
	protected LRUMap<com.pridaria.interact.services.BaseDataCache.DataCacheKey, TableInfo> getTableInfoMap() {
		return tableInfoMap;
	}


	@Override
	public TableInfo getTableInfo(DataSourceConfig dataSrcConfig, IConsumableMessageData data) {
		// The message must be an IContactData, or the cast throws ClassCastException.
		IContactData msgData = (IContactData)data;
		return getTableInfo(msgData.getAudienceId().getAudienceLevel(), 
				msgData.getAudienceId().getComponentNames());
	}

	@Override
	public long getNextPKID(DataSourceConfig dataSrcConfig, int numberOfIDs) throws SystemException {
		// persistData treats the returned value as the first of numberOfIDs consecutive IDs and
		// counts up from it.
		return IDsByTypeManager.getInstance().getNextBulkIDs(IIDsByTypeDAO.IDType.CONTACT_HISTORY, numberOfIDs);
	}

	public void persistData(DataSourceConfig dataSrcConfig,
			Collection<IConsumableMessageData> msgDataList)
			throws DataAccessException {
		PreparedStatement stmt = null;
		PreparedStatement offerStmt = null;
		Connection conn = null;
		long contactID;
		
		try {
			// One ID is reserved per message. A skipped message does not advance the counter, so
			// the unused IDs sit at the end of the block: with 5 messages starting at ID 100 and
			// one skipped, IDs 100–103 are written and 104 goes unused.
			contactID = IDsByTypeManager.getInstance().getNextBulkIDs(IIDsByTypeDAO.IDType.CONTACT_HISTORY, msgDataList.size());
			
			conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
			//write all batches in a single transaction
			conn.setAutoCommit(false);
	
			String curAudienceLevel = null;
			TableInfo tableInfo = null;
			String sql = null;
			
			for (IConsumableMessageData msgData : msgDataList) {
				IContactData data = (IContactData)msgData;
				// A new statement pair is built on the first message, and on any level change.
				// Messages share a batch only while they are adjacent: the levels A,B,A give three
				// batches. When a level has no table info, stmt stays null, so the lookup is
				// repeated for each message of that level.
				if (stmt == null || data.compareAudienceLevels(data.getAudienceId().getAudienceLevel(), curAudienceLevel) != 0) {
					//Audience level for this data is different than the previous set of data.
					//Send the previous batch of data and create a new statement for the new data.
					if (stmt != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Sending contact history batch for audience level: " + curAudienceLevel);
						}
						// The contact rows are sent before their offer attribute rows, and both
						// are sent before the statements are closed.
						QueryUtil.executeBatch(stmt, logger);
						QueryUtil.executeBatch(offerStmt, logger);
						
						DataSourceUtil.closeStatement(stmt);
						DataSourceUtil.closeStatement(offerStmt);
						stmt = null;
						offerStmt = null;
					}
					
					curAudienceLevel = data.getAudienceId().getAudienceLevel();
					if (logger.isDebugEnabled()) {
						logger.debug("New audience level for contact history: " + curAudienceLevel);
					}
					// A null result means there is no table for this level, and the matching
					// messages are skipped below.
					tableInfo = getTableInfo(curAudienceLevel, 
							data.getAudienceId().getComponentNames());
					
					if (tableInfo != null) {
						Set<ColumnInfo> userColumns = tableInfo.getUserDefinedCols();

						// The statement has 11 fixed placeholders, plus one per user-defined
						// column and one per audience ID column. With 2 user columns and 1
						// audience ID column there are 14.
						sql = "INSERT INTO " + tableInfo.getTableName() + " (ContactID, TreatmentCode, " +
								"CampaignID, OfferID, CellID, ContactDate, ExpirationDateTime, " +
								"EffectiveDateTime, ContactType, ContactStatusCode, RTSelectionMethod" + 
								concatenateColumnNamesForSQL(userColumns) + tableInfo.getAudienceIDColNames() +
								") VALUES (?,?,?,?,?,?,?,?,?,?,?" + 
								StringUtils.repeat(",?", userColumns.size()) + 
								StringUtils.repeat(",?", tableInfo.getAudienceIDColsSize()) +
								")";
						stmt = conn.prepareStatement(sql);
						
						String offerSql = "INSERT INTO " + tableInfo.getSubTableName() + " (ContactID, AttributeID, " +
							"NumberValue, DateTimeValue, StringValue) VALUES (?,?,?,?,?)";
						offerStmt = conn.prepareStatement(offerSql);
					}
				}
				
				if (tableInfo == null) {
					logger.error("No table info for audience level '" + curAudienceLevel +
							"' so not writing contact data for id: " + contactID +
							", data: " + data);
					continue;
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("Batching contact history record for id: " + contactID +
							", data: " + data + "\n\tusing SQL: " + sql);
				}
				// The binding order must match the column order in the INSERT built above.
				int nextIdx = 1;
				stmt.setLong(nextIdx++, contactID);
				stmt.setString(nextIdx++, data.getTreatmentCode());
				DataSourceUtil.setLong(stmt, nextIdx++, data.getCampaignId());
				stmt.setLong(nextIdx++, data.getOfferId());
				stmt.setLong(nextIdx++, data.getCellId());
				// The contact date must be non-null; otherwise this line throws, and the catch
				// rolls back the whole collection.
				stmt.setTimestamp(nextIdx++, new Timestamp(data.getContactDate().getTime()));
				stmt.setTimestamp(nextIdx++, data.getExpirationDate() == null ? null : 
					new Timestamp(data.getExpirationDate().getTime()));
				stmt.setTimestamp(nextIdx++, data.getEffectiveDate() == null ? null :
					new Timestamp(data.getEffectiveDate().getTime()));
				stmt.setInt(nextIdx++, data.getContactType());
				stmt.setString(nextIdx++, data.getContactStatusCode());
				stmt.setInt(nextIdx++, data.getSelectionMethod());
				
				// Each helper binds its values starting at the given index and returns the next
				// free one. The user columns start at 12, and the audience ID columns follow them.
				nextIdx = addUserDefinedVars(stmt, nextIdx, tableInfo.getUserDefinedCols(), data.getUserDefinedVars());
				
				nextIdx = addAudienceID(stmt, nextIdx, tableInfo.getAudienceIDCols(), data.getAudienceId());
				stmt.addBatch();
				// Each offer attribute row reuses this message's contactID, which links it to the
				// contact row just batched.
				insertOfferAttribs(offerStmt, contactID, data.getOfferId(), data.getAudienceId(), data.getContactOfferAttrib());
				
				++contactID;
			}

			// Sends the batches left open after the loop. When stmt is null (no messages, or a
			// last level without table info) nothing is sent here, but earlier batches are still
			// committed.
			if (stmt != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Sending final contact history batch for audience level: " + curAudienceLevel);
				}
				QueryUtil.executeBatch(stmt, logger);
				QueryUtil.executeBatch(offerStmt, logger);
			}
			
			conn.commit();
		} catch (Exception e) {

			DataSourceUtil.rollback(conn);
			// Any failure, including during ID reservation, is wrapped with its localized message
			// after the rollback.
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] {e.getLocalizedMessage()}, e);
		} finally {
	
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeStatement(offerStmt);
			DataSourceUtil.closeConnection(conn, true);
		}
		
	}

	@Override
	protected String getConfigdTableName(ProfileForAudienceBean config) {
		return config.getContactHistoryTable();
	}
	@Override
	protected String getConfigdSubTableName(ProfileForAudienceBean config) {
		return config.getCHOfferAttribTable();
	}
	
	@Override
	protected void updateConfigdTableNamesInDB(Connection conn,
			String audienceLevel, String tableName, String subTableName) throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("Updating contact data table names for audience level: " + audienceLevel +
					", contact table: " + tableName + ", offer attrib table: " + subTableName);
		}
		PreparedStatement stmt = null;
		try {
			// Any update count other than exactly one row falls through to an insert of a new
			// mapping row for the level.
			String sql = "UPDATE " + TableNameConstants.getAudMapTableName() + " SET CHStagingTable = ?, " +
					"CHOfferAttribTable = ? WHERE AudienceLevel = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tableName);
			stmt.setString(2, subTableName);
			stmt.setString(3, audienceLevel);
			int result = stmt.executeUpdate();
			if (result != 1) {
				// The update statement is closed before the variable is reused, and the finally
				// block closes the insert statement.
				DataSourceUtil.closeStatement(stmt);
				sql = "INSERT INTO " + TableNameConstants.getAudMapTableName() + " (AudienceLevel, CHStagingTable, " +
						"CHOfferAttribTable, RHStagingTable) VALUES (?,?,?,'unknown')";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, audienceLevel);
				stmt.setString(2, tableName);
				stmt.setString(3, subTableName);
				stmt.executeUpdate();
			}
		} finally {
			DataSourceUtil.closeStatement(stmt);
		}
	}

	/**
	 * Adds one batched row per map entry, and an empty map adds none. Each value is logged through
	 * OfferAttributeValueTracker, then put in exactly one of the three value columns according to
	 * its type, with the other two set to null. For example, Integer 5 becomes NumberValue 5.0.
	 */
	private void insertOfferAttribs(PreparedStatement stmt, long contactID, long offerId, IAudienceID audienceId,
			Map<Long, Object> offerAttribs) throws SQLException {

		for (Map.Entry<Long, Object> entry : offerAttribs.entrySet()) {
			stmt.setLong(1, contactID);
			Long attributeId = entry.getKey();
			stmt.setLong(2, attributeId);
			
			Object val = entry.getValue();
			OfferAttributeValueTracker.OfferAttributeValueLogEntry valueEntry = OfferAttributeValueTracker.OfferAttributeValueLogEntry.create(
					null, audienceId, offerId, attributeId, val, null);
			OfferAttributeValueTracker.trackOfferAttributeValue(logger, valueEntry);
			// Numbers are checked before Dates, and any other non-null value is stored through
			// toString.
			if (val instanceof Number) {
				stmt.setDouble(3, ((Number)val).doubleValue());
				stmt.setNull(4, Types.DATE);
				stmt.setNull(5, Types.VARCHAR);
			} else if (val instanceof Date) {
				stmt.setNull(3, Types.FLOAT);
				stmt.setTimestamp(4, new Timestamp(((Date)val).getTime()));
				stmt.setNull(5, Types.VARCHAR);
			} else if (val != null) {
				stmt.setNull(3, Types.FLOAT);
				stmt.setNull(4, Types.DATE);
				stmt.setString(5, val.toString());
			} else {
				stmt.setNull(3, Types.FLOAT);
				stmt.setNull(4, Types.DATE);
				stmt.setNull(5, Types.VARCHAR);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Batching contact offer for id: " + contactID + ", attrib id: " + attributeId
						+ ", val: " + val);
			}
			stmt.addBatch();
		}
		
	}

	@Override
	protected void setEnableLog(BooleanValue booleanValue) {
		// Turns contact history logging on or off in the shared services configuration.
		ConfigurationManager.getInstance().getServicesBean().setEnableContactHistLog(booleanValue);
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected boolean isFeatureEnabledForThisAudienceLevel(
			String audienceLevel) {
		// Enablement is decided per audience level by ServicesManager.
		return ServicesManager.isContactHistLogEnabled(audienceLevel);
	}

	
}
