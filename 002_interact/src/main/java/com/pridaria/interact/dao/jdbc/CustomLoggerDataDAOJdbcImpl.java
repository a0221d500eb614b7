package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoggingDAO;
import com.pridaria.interact.dao.MetadataDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.BaseDataCache;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.logging.IUserDefinedData;
import com.pridaria.interact.util.LRUMap;

import java.io.Serializable;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The DAO for handling the persistence of the custom logger service data in
 * a JDBC data source.
 */
public class CustomLoggerDataDAOJdbcImpl extends BaseHistDAOJdbcImpl implements ILoggingDAO {

	private static final LRUMap<BaseDataCache.DataCacheKey, TableInfo> tableInfoMap =
		new LRUMap<BaseDataCache.DataCacheKey, TableInfo>(10);
	
	private MetadataDAO metadata;
	private InteractLogger logger = InteractLogger.getLogger(getClass());

	protected static final String SERVICE_NAME = "Custom Logger Service";

	public CustomLoggerDataDAOJdbcImpl() {
		metadata = new MetadataDAOJdbcImpl();
	}
	
	public void initialize(DataSourceConfig dataSrcConfig) throws SystemException, DataAccessException {
	}

	public void persistData(DataSourceConfig dataSrcConfig, Collection<IConsumableMessageData> dataList)
			throws DataAccessException {
		// Opened here and released only in the finally block, after a commit or a rollback.
		Connection conn = null;
		
		//Keep a cache of tables looked up from the schema
		//so that if the same table is referenced in multiple
		//data entries, it only needs to be looked up once
		//in this batch.
		Map<String, Table> tableCache = new HashMap<String, Table>();
		try {
			conn = DataSourceUtil.getConnectionWithRetries(dataSrcConfig);
			//write all tables in a single transaction
			conn.setAutoCommit(false);
			// Grouping first lets each table get one prepared statement and one batch, however the
			// records are interleaved in the input.
			Map<String, List<IUserDefinedData>> dataMappedByTable = organizeDataByTable(dataList);
			for (String tableName : dataMappedByTable.keySet()) {
				Table table = getTable(tableName, dataSrcConfig, tableCache);
				// Records for a table whose metadata cannot be read are dropped without error; the
				// other tables are still written and committed.
				if (table == null) {
					continue;
				}
				List<IUserDefinedData> msgData = dataMappedByTable.get(tableName);
				processMessage(conn, table, msgData);
			}
			// One commit covers every table, so a failure in any table rolls back all of them.
			conn.commit();
		} catch (Exception e) {
			DataSourceUtil.rollback(conn);
			throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] {e.getLocalizedMessage()}, e);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	/**
	 * Get the Table object representing the named table from the data source.  The table "Table" will include the
	 * column metadata information for all of the columns in the table.  A cache local to the persist call is used
	 * so that each table is looked up only once per batch.
	 * 
	 * @param tableName - the table name
	 * @param dataSrcConfig - the DataSourceConfig instance for this datasource
	 * @param tableCache - the cache of Table objects already looked up.
	 * @return - the "table" from the data source, or null if the table is not found.
	 */
	private Table getTable(String tableName, DataSourceConfig dataSrcConfig, Map<String, Table> tableCache) {
		// A null name is treated as a table that does not exist.
		if (tableName == null) {
			return null;
		}
		
		//check the cache first
		Table table = tableCache.get(tableName);
		if (table == null) {
			try {
				String schemaName = null;
				schemaName = ConfigurationManager.getSchemaName(tableName, dataSrcConfig.getSchemaName());
				table = metadata.getTableColumnMetadata(dataSrcConfig, tableName, schemaName);
			} catch (DataAccessException e) {
				//metadata could not be read.  Log warning and return null.
				logger.warn("Error occured while trying to retrieve metadata for table " + tableName);
				return null;
			}
			//the metadata was found.  Add it to the cache
			if(table != null) {
				tableCache.put(tableName, table);
			}
		}
		return table;
	}
	
	/**
	 * Process a group of message data objects that are all mapped to the same table.
	 * @param conn - the database connection to use
	 * @param table - the "table" data object for the table
	 * @param msgDataList - the group of message data objects to process for this table
	 * @return - always false.
	 * @throws SQLException
	 */
	private boolean processMessage(Connection conn, Table table, List<IUserDefinedData> msgDataList) throws SQLException {
		Collection columnList = table.getColumns();
		// A table with no known columns is skipped; nothing is inserted for it.
		if (columnList == null || columnList.isEmpty()) {
			return false;
		}
		int numColumns = columnList.size();
		
		//map each column to its 1-based parameter index
		Map<Integer, Column> columnMap = new HashMap<Integer, Column>();
		StringBuilder query = new StringBuilder();
		StringBuilder values = new StringBuilder();
		query.append("INSERT into ");

		//use the full table name when available, otherwise the plain table name
		if (StringUtils.isBlank(table.getFullTableName())) {
			query.append(table.getName());
		} else {
			query.append(table.getFullTableName());
		}
		query.append("(");
		values.append(" values (");
		int index = 1;
		// Set after the first column so a comma goes before every later column, giving one
		// placeholder per column.
		boolean flag = false;
		for (Object c : columnList) {
			if (flag) {
				query.append(",");
				values.append(",");
			}
			flag = true;
			Column col = (Column) c;
			//map the column to it's index
			columnMap.put(index, col);
			//save the name of the column for later
			query.append(col.getName());
			//save a '?' char to denote the variable that this col will map too
			values.append("?");
			
			++index;
		}
		values.append(")");
		query.append(")" + values.toString());

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(query.toString());
			for (IUserDefinedData data : msgDataList) {
				int idx = 1;
				// Values are looked up by column name in each record's data; a column the record
				// lacks still gets a value from add, which may bind null.
				for (int i = 1; i <= numColumns; i++) {
					//get the column object for this column index
					Column col = columnMap.get(i);
					Object value =  data.getData().getValue(col.getName());
					
					boolean needToIncrementIndex = add(stmt, idx, col.getDataType(), value);
			
					// add decides whether it used the current placeholder; idx only moves when it
					// did, so columns it does not bind do not leave gaps.
					if (needToIncrementIndex) idx++;
				}
				stmt.addBatch();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Logging user defined data using sql:" + query.toString());
			}
			QueryUtil.executeBatch(stmt, logger);
		} catch(BatchUpdateException be) { 
			logger.error("Error occured while trying to execute batch query:" + query.toString() + "\n" + be.getMessage());
			if(be.getNextException() != null) {
				logger.error("Chained exception:" , be.getNextException());
				if(be.getNextException().getNextException() != null) {
					logger.error("Second Chained exception:" , be.getNextException().getNextException());
				}
			} 
			//re throw the exception
			throw be;
		} catch(SQLException e) {
			logger.error("Error occured while trying to execute query:" + query.toString() + "\n" + e.getMessage());
			//rethrow the exception
			throw e;
		} finally {
			DataSourceUtil.closeStatement(stmt);
		}

		return false;
	}

	@Override
	protected String getConfigdSubTableName(ProfileForAudienceBean config) {
		return null;
	}

	@Override
	protected String getConfigdTableName(ProfileForAudienceBean config) {
		return null;
	}

	@Override
	protected void updateConfigdTableNamesInDB(Connection conn,
			String audienceLevel, String tableName, String subTableName)
			throws SQLException {
		
	}

	@Override
	protected void setEnableLog(BooleanValue booleanValue) {
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected boolean isFeatureEnabledForThisAudienceLevel(
			String audienceLevel) {
		return ServicesManager.isCustomerLoggerEnabled();
	}

	/**
	 * Create a mapping of the message data items to table names that they want to be persisted
	 * in.  Multiple message data objects can map to the same table.
	 * @param dataList
	 * @return - a Map keyed by the lower case table name, with values that are a List of
	 * 		IUserDefinedData data objects that want to be written to the table
	 */
	protected Map<String, List<IUserDefinedData>> organizeDataByTable(Collection<IConsumableMessageData> dataList) {
		Map<String, List<IUserDefinedData>> result = new HashMap<String, List<IUserDefinedData>>();
		for (IConsumableMessageData msgData : dataList) {
			IUserDefinedData data = (IUserDefinedData)msgData;
			
			//get the list of data that maps to this table
			List<IUserDefinedData> list = result.get(data.getTableName().trim().toLowerCase());
			
			//if there is no list for this table name, then this is the first data item to map to this table
			if (list == null) {
				list = new ArrayList<IUserDefinedData>();
				//add the list to the map
				result.put(data.getTableName().trim().toLowerCase(), list);
			}
			//add this data item to the list
			list.add(data);
		}
		return result;
	}

	@Override
	protected LRUMap<com.pridaria.interact.services.BaseDataCache.DataCacheKey, TableInfo> getTableInfoMap() {
		return tableInfoMap;
	}
	
}
