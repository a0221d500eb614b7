/*
 * Writes user event activity rows into a logging table chosen per audience level. initialize must
 * run first: it reads each configured level's table metadata once and caches it in tableInfoMap,
 * keyed by case-insensitive level name. persistData then uses that cache to build an INSERT per
 * audience level, binds the fixed event columns followed by the audience ID components, and
 * commits all levels in one transaction. Values for audience ID columns are bound by type through
 * add, which checks the cached column type against the Java value.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.eventactivity.UserEventActivityData;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class  UserEventActivityDAOJdbcImpl implements ILoggingDAO {
	private static InteractLogger logger = InteractLogger.getLogger(UserEventActivityDAOJdbcImpl.class);

	// audience level -> table info of its user event logging table
	private Map<String, TableInfo> tableInfoMap = new HashMap<String, TableInfo>();
	
	/**
	 * Initialize the UserEventActivityDAO by reading the table meta data of the user event logging table of each audience level.
	 *
	 * @param dataSrcConfig - the data source to read the meta data from
	 * @throws DataAccessException
	 * @throws SystemException 
	 */
	@Override
	public void initialize(DataSourceConfig dataSrcConfig) throws DataAccessException, SystemException {
		// Columns with these exact names are left out of the user-defined set; the contains check
		// is case-sensitive, so "eventid" would count as user-defined.
		List<String> systemDefinedColNames = Arrays.asList("EventID","EventName","GenerateTime","Occurences");
		createTableInfoMap(dataSrcConfig, systemDefinedColNames);
	}

	/**
	 * Build the table information (columns and user defined columns) of the user event logging table for each audience level.
	 *
	 * @param dataSourceConfig
	 * @throws SystemException 
	 */
	private void createTableInfoMap(DataSourceConfig dataSourceConfig, List<String> systemDefinedColNames) throws SystemException, DataAccessException {
		String currentAudienceLevel = null;
		String currentTableName  = null;
		String currentSubTableName = null;
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dataSourceConfig);
			conn.setAutoCommit(false);
			// Any audience level with no configuration stops the whole build with a
			// SystemException, leaving tableInfoMap holding only the levels handled before it.
			List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
			for(String audienceLevel:audienceLevels) {
				if (logger.isDebugEnabled()) {
					logger.debug("creating userEventActivity TableInfoMap for audience level:" + audienceLevel);
				}
				ProfileForAudienceBean config = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
				if (config == null) {
					logger.error("Could not find configuration for audience level ('" + audienceLevel + "')" +
								 " when setting up database table meta data");
					throw new SystemException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, new Serializable[]{audienceLevel});
				}
			
				String tableName = config.getUserEventLoggingTable();
			
				Map<String, Column> columnMap = new LinkedHashMap<String,Column>();
				Set<ColumnInfo> userDefinedColumns = new HashSet<ColumnInfo>();
				// The query is run only for its ResultSetMetaData; no rows are read from the
				// result.
				ResultSet rs = conn.createStatement().executeQuery("select * from " + tableName + " where SeqNum is NULL");
				ResultSetMetaData metaData = rs.getMetaData();
				for (int idx = 1, columnCount =  metaData.getColumnCount(); idx <= columnCount; idx++) {
					String columnName = metaData.getColumnName(idx);
					int columnType = metaData.getColumnType(idx);
					// Columns are keyed by QueryUtil.caseInsensitive so that
					// addAudienceIdComponents can match audience component names regardless of
					// case; the flag is true when the driver reports the column as not nullable.
					columnMap.put(QueryUtil.caseInsensitive(columnName), new Column(columnName, columnType, metaData.getColumnTypeName(idx),
							metaData.getScale(idx), metaData.getPrecision(idx), 0,
							(metaData.isNullable(idx) == ResultSetMetaData.columnNoNulls)?true:false));
				
					if(!systemDefinedColNames.contains(columnName)) {
						userDefinedColumns.add(new ColumnInfo(columnName, columnType));
					}
				}
			
				// The same level key form is used in persistData, so lookups there must also go
				// through QueryUtil.caseInsensitive.
				TableInfo tableInfo = new TableInfo(tableName, null, userDefinedColumns, columnMap,null);
				tableInfoMap.put(QueryUtil.caseInsensitive(audienceLevel), tableInfo);
				if (logger.isDebugEnabled()) {
					logger.debug("Table info for audience level: " + QueryUtil.caseInsensitive(audienceLevel) + ", " + tableInfo);
				}
			}
			conn.commit();
		} 
		catch (SystemException e){
			DataSourceUtil.rollback(conn);
			throw e;
		} 
		catch (Exception e) {
			DataSourceUtil.rollback(conn);
			logger.error("Exception while processing: audienceLevel=" + currentAudienceLevel + " table=" + currentTableName + " subTable=" + currentSubTableName);
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	/**
	 * Persist the user event activity data, batched per audience level.
	 *
	 * @param dataSrcConfig - the data source the data has to be stored on
	 * @param msgDataList - a collection of user event activity data that needs to be stored
	 * @throws DataAccessException
	 */
	@Override
	public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> msgDataList) throws DataAccessException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
			conn.setAutoCommit(false);
			String curAudienceLevel = null;
			TableInfo tableInfo = null;
			String sql = null;
			UserEventActivityData data = null;
			// Records are expected to be UserEventActivityData; any other IConsumableMessageData
			// fails the cast and rolls back the whole call.
			for (IConsumableMessageData msgData:msgDataList) {
				data = (UserEventActivityData)msgData;
				IAudienceID audienceId = data.getAudienceId();
				// a new statement is prepared whenever the audience level changes
				if(stmt == null || !audienceId.getAudienceLevel().equalsIgnoreCase(curAudienceLevel)) {
					if (stmt != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Sending user event activity batch for audience level: " + curAudienceLevel);
						}
						QueryUtil.executeBatch(stmt, logger);
						DataSourceUtil.closeStatement(stmt);
						stmt = null;
					}
					curAudienceLevel = audienceId.getAudienceLevel();
					if(logger.isDebugEnabled()) {
						logger.debug("New audience level for contact history: " + curAudienceLevel);
					}
					tableInfo = tableInfoMap.get(QueryUtil.caseInsensitive(audienceId.getAudienceLevel()));
					if(tableInfo != null) {
						Set<String> audienceComponents = audienceId.getComponentNames();
						String userColNames = getAudienceIdComponents(audienceComponents);
						// Audience column names and their bound values both come from iterating
						// getComponentNames, so the set's order decides which placeholder each
						// value fills; with two components the VALUES list ends ",?,?" after the
						// nine fixed markers.
						sql = "INSERT INTO " + tableInfo.getTableName() + 
							" (ICID,ICName,CategoryID,CategoryName,EventID,EventName,DateID,TimeID,Occurrences" +
							 userColNames + ") VALUES " +
							"(?,?,?,?,?,?,?,?,?" + 
							StringUtils.repeat(",?", audienceComponents.size()) + ")";
						stmt = conn.prepareStatement(sql);
					}
				}
				// When no table info exists, stmt stays null, so every following record of that
				// level repeats the lookup and logs this error again.
				if(tableInfo == null) {
					logger.error("No table info for audience level '" + curAudienceLevel + "' so not writing event activity data for event: " +
								 data.getEventId() + " for audience ID: " + audienceId.toString());
					continue;
				}
				stmt.setLong(1,data.getInteractChannelId());
				stmt.setString(2,data.getInteractChannelName());
				stmt.setLong(3,data.getCategoryId());
				stmt.setString(4,data.getCategoryName());
				stmt.setLong(5,data.getEventId());
				stmt.setString(6,data.getEventName());
				stmt.setLong(7,data.getDateId());
				stmt.setLong(8,data.getTimeId());
				// Extra data is cast to Long and stored as Occurrences; a non-Long value throws
				// and rolls back every level's rows.
				stmt.setLong(9,(Long)data.getExtraData());
				addAudienceIdComponents(stmt, 10, audienceId, tableInfo.getColumnMap());
				stmt.addBatch();		
			}
			if(stmt != null) {
				if(logger.isDebugEnabled()) {
					logger.debug("Sending final user event activity batch for audience level: " + curAudienceLevel);
				}
				QueryUtil.executeBatch(stmt, logger);
			}
				
			// Batches already sent for earlier levels are committed together with the last one;
			// any exception rolls all of them back.
			conn.commit();
		}
		catch (Exception e) {
			DataSourceUtil.rollback(conn);
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{e.getLocalizedMessage()}, e);
		}
		finally {
			DataSourceUtil.closeStatement(stmt);
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	/**
	 * The idea of generating a string with all the audience ID columns is to have the SQL statement ready to be sent as a prepared statement
	 */
	private String getAudienceIdComponents(Set<String> userDefinedCols) {
		// Returns a leading comma before each name, so the result appends directly after the fixed
		// column list, and an empty set adds nothing.
		if(userDefinedCols == null)
			return "";

		StringBuffer names = new StringBuffer();
		for(String col:userDefinedCols) {
			names.append(",").append(col);
		}
		return names.toString();
	}

	/**
	 * for each audience ID component, it binds the value to the prepared statement.
	 */
	private int addAudienceIdComponents(PreparedStatement stmt, int startingIdx, IAudienceID audienceId, Map<String, Column> columnMap) throws SQLException {
		// Positions start at 10 because the nine fixed event columns come first; the returned
		// index is the next unused position.
		int idx = startingIdx;
		for(String component: audienceId.getComponentNames()) {
			Column colInfo = columnMap.get(QueryUtil.caseInsensitive(component));
			if(colInfo == null) {
				logger.warn("No column information for audience component " + component);
				continue;
			}
			Object value = audienceId.getComponentValue(component);
			add(stmt, idx, colInfo.getDataType(), value);
			idx++;
		}
		return idx;
	}
	
	/**
	 * Checks run in order: null becomes setNull with the column type, a Number into a numeric
	 * column is bound as a double (Integer 42 becomes 42.0), a Date into a date column becomes a
	 * Timestamp, and any value into a string column is bound via toString (Integer 42 becomes
	 * "42"). Returns false when none match, leaving the position unbound.
	 */
	protected boolean add(PreparedStatement stmt, int idx, int colType, Object val) throws SQLException {
		boolean added = false;
		if(val == null) {
			logger.debug("inserting as NULL:" + val + "," + idx);
			stmt.setNull(idx, colType);
			added = true;
		}
		else if(val instanceof Number && QueryUtil.isNumericDbType(colType)) {
			logger.debug("inserting as double:" + val + "," + idx);
			stmt.setDouble(idx, ((Number)val).doubleValue());	
			added = true;
		}
		else if(val instanceof Date && QueryUtil.isDateDbType(colType)) {
			logger.debug("inserting as date:" + val + "," + idx);
			stmt.setTimestamp(idx, new Timestamp(((Date)val).getTime()));
			added = true;
		}
		else if(QueryUtil.isStringDbType(colType)) {
			logger.debug("inserting as string:" + val + "," + idx);
			stmt.setString(idx, val.toString());
			added = true;
		}
		return added;
	}
}
